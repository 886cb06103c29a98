/*
 * Group f14's four stages, at indexes 1, 2, 3 and 5; the second stage scales to 1100 and 1500.
 */
package c2i;

import c2i.InjectorCatalog.InjectorSpec;

import java.util.ArrayList;

final class SpecListF14 extends ArrayList<InjectorSpec> {
	SpecListF14() {
		add(new InjectorSpec(1,411,3180,12,16));
		add(new InjectorSpec(2,303,2000,11,15));
		add(new InjectorSpec(3,272,1710,11,15));
		add(new InjectorSpec(5,245,1530,11,15));
	}
}
