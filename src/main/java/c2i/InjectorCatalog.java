/*
 * Holds a fixed catalog that maps codes to groups and maps groups to lists of InjectorSpec stages;
 * lookups use case-insensitive substring matching. findEntry turns a code into a CatalogEntry, and
 * findSpecs turns that entry's group into the group's stage list. A group missing from
 * specsByGroup gives null. Every table is built once in a static initializer, and the lists handed
 * out are the shared instances.
 */
package c2i;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class InjectorCatalog {

	/**
	 * Lookup table for getTableValue: tableIndex 0 to 5 picks one of these six values.
	 */
	private static final int[] pressureSteps=new int[] {230, 400, 800, 1200, 1400, 1600};

	/**
	 * Being a TreeMap, it makes findSpecs try the groups in sorted key order. Each list is a
	 * single shared instance built here.
	 */
	private static final TreeMap<String, ArrayList<InjectorSpec>> specsByGroup=new TreeMap<String, ArrayList<InjectorSpec>>() {{
		put("f01", new SpecListF01());
		put("f02", new SpecListF02());
		put("f03", new SpecListF03());
		put("f07", new SpecListF07());
		put("f09", new SpecListF09());
		put("f14", new SpecListF14());
		put("f15", new SpecListF15());
		put("f17", new SpecListF17());
	}};

	// Jackson also writes and reads the private fields, so a saved template keeps its stages.
	@JsonAutoDetect(fieldVisibility=JsonAutoDetect.Visibility.ANY)
	public final static class InjectorSpec {
		private int tableIndex;
		private int rawValue;
		private int rawLimit;

		public InjectorSpec() {
			this.tableIndex=0;
			this.valueA=0; this.valueB=0;
			this.rawValue=0; this.rawLimit=0;
		}

		/**
		 * Only valueA and valueB are set here; valueC to valueH stay 0 unless Jackson or a caller
		 * sets them.
		 */
		public InjectorSpec(int tableIndex, int valueA, int valueB, int rawValue, int rawLimit) {
			this.tableIndex=tableIndex;
			this.valueA=valueA; this.valueB=valueB;
			this.rawValue=rawValue; this.rawLimit=rawLimit;
		}

		/**
		 * An index at or past the table length is returned as the value itself: tableIndex 7 gives
		 * 7, while 2 gives 800.
		 */
		public final int getTableValue() {
			if(this.tableIndex>=pressureSteps.length) return this.tableIndex;
			return pressureSteps[this.tableIndex];
		}

		/**
		 * A rawLimit above 20 marks both raw numbers as already scaled, and otherwise both are
		 * multiplied by 100. The first f01 stage (rawValue 9, rawLimit 12) gives 900.
		 */
		public final int getScaledRawValue() {
			if(this.rawLimit>20) return this.rawValue;
			return this.rawValue*100;
		}

		/**
		 * Uses the same rawLimit test, so value and limit are always scaled together: 12 gives
		 * 1200, while 25 stays 25.
		 */
		public final int getScaledRawLimit() {
			if(this.rawLimit>20) return this.rawLimit;
			return this.rawLimit*100;
		}

		public int valueA=0;
		public int valueB=0;
		public int valueC=0;
		public int valueD=0;
		public int valueE=0;
		public int valueF=0;
		public int valueG=0;
		public int valueH=0;
	}

	/**
	 * Order matters, because findEntry returns the first match; an earlier entry wins when several
	 * codes fit.
	 */
	private static final List<CatalogEntry> entries = new ArrayList<CatalogEntry>() {{
		add(new CatalogEntry("00801z", "f01"));
		add(new CatalogEntry("01101z", "f01"));
		add(new CatalogEntry("01301z", "f01"));
		add(new CatalogEntry("01302z", "f01"));
		add(new CatalogEntry("01601z", "f01"));
		add(new CatalogEntry("02201z", "f01"));
		add(new CatalogEntry("03401d", "f02"));
		add(new CatalogEntry("04701d", "f02"));
		add(new CatalogEntry("02601z", "f03"));
		add(new CatalogEntry("04601d", "f03"));
		add(new CatalogEntry("00901z", "f04"));
		add(new CatalogEntry("01901z", "f04"));
		add(new CatalogEntry("02301z", "f04"));
		add(new CatalogEntry("02801d", "f04"));
		add(new CatalogEntry("03601d", "f04"));
		add(new CatalogEntry("02401z", "f05"));
		add(new CatalogEntry("02901d", "f05"));
		add(new CatalogEntry("03701d", "f05"));
		add(new CatalogEntry("00001z", "f07"));
		add(new CatalogEntry("00002z", "f07"));
		add(new CatalogEntry("00101z", "f07"));
		add(new CatalogEntry("00201z", "f07"));
		add(new CatalogEntry("00301z", "f07"));
		add(new CatalogEntry("00401z", "f07"));
		add(new CatalogEntry("00501z", "f07"));
		add(new CatalogEntry("01001d", "f07"));
		add(new CatalogEntry("00202z", "f08"));
		add(new CatalogEntry("00403z", "f09"));
		add(new CatalogEntry("01101d", "f09"));
		add(new CatalogEntry("03101d", "f14"));
		add(new CatalogEntry("05101d", "f14"));
		add(new CatalogEntry("051012d", "f14"));
		add(new CatalogEntry("28232251", "f14"));
		add(new CatalogEntry("01201z", "f15"));
		add(new CatalogEntry("01401z", "f15"));
		add(new CatalogEntry("01701z", "f15"));
		add(new CatalogEntry("02101z", "f15"));
		add(new CatalogEntry("04101d", "f15"));
		add(new CatalogEntry("28232242", "f15"));
		add(new CatalogEntry("01801A", "f17"));
		add(new CatalogEntry("04001d", "f17"));
		add(new CatalogEntry("28232248", "f17"));
		add(new CatalogEntry("00402z", "f08"));
		add(new CatalogEntry("00502z", "f08"));
	}};

	public static final class CatalogEntry {
		final String code;
		public final String group;

		public CatalogEntry(String code, String group) {
			this.code = code;
			this.group = group;
		}
	}

	/**
	 * Matches when either code contains the other, ignoring case. Entries are tried in list order,
	 * so 01101 returns 01101z (f01) ahead of 01101d (f09), and a longer string such as X01301Z-1
	 * returns 01301z.
	 */
	public static CatalogEntry findEntry(String code) {
		for(CatalogEntry entry : entries) {
			if(code.toUpperCase().contains(entry.code.toUpperCase()) ||
				entry.code.toUpperCase().contains(code.toUpperCase()))
				return entry;
		}

		return null;
	}

	/**
	 * Returns the first group, in sorted order, whose key contains the given group ignoring case.
	 * So f1 finds f14, f04 finds nothing, and a match returns the shared list itself.
	 */
	public static ArrayList<InjectorSpec> findSpecs(String group) {
		for(Map.Entry<String, ArrayList<InjectorSpec>> specItem : specsByGroup.entrySet()) {
			if(specItem.getKey().toUpperCase().contains(group.toUpperCase()))
				return specItem.getValue();
		}

		return null;
	}
}
