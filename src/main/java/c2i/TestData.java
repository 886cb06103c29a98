/*
 * Holds one test template: an ID, a code, a name, a BIP value and a list of InjectorSpec stages.
 * Jackson fills it through the no-argument constructor and the setters. FrdC2I builds one for the
 * new-template entry, reads the saved ones from JSON and lists each by its code. getData returns
 * the held list itself, so changes made through it reach this object.
 */
package c2i;

import c2i.InjectorCatalog.InjectorSpec;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class TestData {

	private long ID=-1;
	private String code="";
	private String name="";
	private int BIP=0;

	private ArrayList<InjectorSpec> data=null;

	public TestData() { }

	public TestData(long id, String code, String name, int bip, ArrayList<InjectorSpec> data) {
		ID=id;
		this.code=code;
		this.name=name;
		BIP=bip;
		this.data=data;
	}

	 public ArrayList<InjectorSpec> getData() {
		return data;
	}

	public void setData(ArrayList<InjectorSpec> d) {
		data=d;
	}

	public void set2Data(@SuppressWarnings("rawtypes") ArrayList d) {
		data=new ArrayList<InjectorSpec>();
		for(Object da : d) {
			LinkedHashMap<String, String> l = (LinkedHashMap<String, String>)da;
			System.out.println(da);
			System.out.println(l);
		}
	}

	public long getID() {
		return ID;
	}

	public void setID(long i) {
		ID=i;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String c) {
		code=c;
	}

	public String getName() {
		return name;
	}

	public void setName(String n) {
		name=n;
	}

	public int getBIP() {
		return BIP;
	}

	public void setBIP(int b) {
		BIP=b;
	}

	/** The code, which FrdC2I's combo shows. */
	@Override
	public String toString() {
		return code;
	}

}
