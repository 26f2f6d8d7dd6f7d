/*
 * Checks that a topology file is read as square matrices separated by blank lines, with % lines
 * skipped even after leading spaces, and that next() cycles through them in order.
 */
package cpsc441.a4.server;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

public class TopologyTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void loadsMatricesBetweenCommentsAndBlankLinesAndCyclesThem() throws Exception
	{
		File file = folder.newFile();
		Files.writeString(file.toPath(), "% first\n0 5\n5 0\n\n  % second\n\n0 999\n999 0\n");
		Topology topology = new Topology(file.getPath());

		assertEquals(2, topology.size());
		assertArrayEquals(new int[][] {{0, 5}, {5, 0}}, topology.next());
		assertArrayEquals(new int[][] {{0, 999}, {999, 0}}, topology.next());
		// getIndex() is the index of the matrix that next() returned last: 1 here, then 0 after
		// wrapping.
		assertEquals(1, topology.getIndex());
		assertArrayEquals(new int[][] {{0, 5}, {5, 0}}, topology.next());
		assertEquals(0, topology.getIndex());

		assertEquals("[0, 5]\n[5, 0]\n", topology.toString(0));
		// An index past the last matrix gives an empty string.
		assertEquals("", topology.toString(2));
	}
}
