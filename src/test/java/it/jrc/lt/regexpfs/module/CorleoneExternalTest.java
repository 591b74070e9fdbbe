/*
 * Tests the external module, which turns the entities set through setData into place structures,
 * and checks that malformed External transformation lines are refused.
 */
package it.jrc.lt.regexpfs.module;

import static org.junit.Assert.assertEquals;

import it.jrc.lt.regexpfs.results.ResultPool;

import java.util.Arrays;

import org.junit.Test;

public class CorleoneExternalTest extends ModuleFixture {

	@Test
	public void makesAStructureForEachPositionOfEachElementItTakes() throws Exception {
		Module external = start(EXTERNAL);
		CorleoneExternal.setData(entities());
		// Each end is pos plus the NAME length minus one: 23 plus the 7 letters of Koblenz, minus
		// one, gives 29. The person and the place without pos give no structure.
		assertEquals(Arrays.asList(
			"place(11,17) NAME=Bad Ems ID=1",
			"place(23,29) NAME=Koblenz ID=2",
			"place(37,43) NAME=Koblenz ID=2"),
			strings(external, external.process(TEXT, new ResultPool())));

		// positions up to 31 only, told from an offset of 20 in the part of the text from there on
		CorleoneExternal.setData(entities(), 20, 31, 20);
		// Koblenz at 37 lies past 31 and is left out; 23 and 29, less the offset 20, give 3 and 9.
		assertEquals(Arrays.asList("place(3,9) NAME=Koblenz ID=2"),
			strings(external, external.process(new String(TEXT, 20, 31).toCharArray(), new ResultPool())));
	}

	@Test
	public void refusesAMalformedTransformation() {
		assertRefused(EXTERNAL, "External.1=entity=place");
		assertRefused(EXTERNAL, "External.1=entity=town,pos=$START,$value=$LENGTH");
		assertRefused(EXTERNAL, "External.1=entity=place,pos=$START,$value=$LENGTH,id=TOWN");
		assertRefused(EXTERNAL, "External.1=entity=place,$value=$LENGTH");
		assertRefused(EXTERNAL, "External.1=entity=place,pos=$START");
	}
}
