package cpsc441.a4.server;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Load the sequence of topologies from a file and cycles through them.
 * A topology is a matrix of link costs.
 */
public class Topology
{
	/**
	 * list of matrices 
	 */
	private ArrayList<int[][]> list;
	
	/**
	 * index of the next matrix to return 
	 */
	private int nextIndex;

	/**
	 * Load all the topology information from a given text file.
	 * @param fileName the topology file name 
	 * @throws IOException if fails to load the file
	 */
	public Topology(String fileName) throws IOException
	{
		BufferedReader in;
		String line;
		int len;
		int[][] matrix;
	
		in = new BufferedReader(new FileReader(fileName));
		
		nextIndex = 0;
		list = new ArrayList<int[][]>(3);
		
		try
		{
			while( (line = in.readLine()) != null) 
			{
				if (line.trim().isEmpty() || isCommentLine(line)) 
				{
					// comment or empty line, skip it
					continue;
				}
			
				// not a comment, create a new matrix and process the file
				len = line.trim().split("\\s+").length;

				matrix = new int[len][len];
				parseTopologyLine(matrix[0], line);
			
				// read in the rest of the matrix
				for (int i = 1; i < len; i++)
				{
					parseTopologyLine(matrix[i], in.readLine());
				}
			
				// add the new matrix to the list
				list.add(matrix);
			}
		}
		finally
		{
			in.close();
		}
	}
	
	/**
	 * Checks if the first character in the line is a comment character:'%'
	 * @param line The line to check
	 * @return true if the first character is '%', false otherwise
	 */
	private boolean isCommentLine(String line)
	{
		return line.trim().charAt(0) == '%';
	}
	
	/**
	 * Parse a line of topology representing one row in the matrix.
	 * 
	 * @param row int array to fill with parsed values
	 * @param line string to be parsed
	 */
	private void parseTopologyLine(int[] row, String line) {
		String[] str = line.trim().split("\\s+");

		for (int i = 0; i < row.length; i++)
			row[i] = Integer.parseInt(str[i]);
	}
	
	/**
	 * Return the next available topology from the list.
	 * If file didn't contain any topologies, null is returned.
	 * 
	 * @return matrix of link costs
	 */
	public int[][] next()
	{
		if (list.size() == 0) return null;
		
		int[][] next = list.get(nextIndex);
		nextIndex = (nextIndex + 1) % list.size();
		return next;
	}

	/**
	 * Get the index of the current topology. The index starts at 0.
	 * @return index of the current topology
	 */
	public int getIndex(){
		if (nextIndex == 0) return size() - 1;
		return nextIndex -1;
	}
	
	/**
	 * Get the number of topologies this object has.
	 * @return number of topologies contained
	 */
	public int size() { return this.list.size(); }

	
	/**
	 * Render the topology at the given index, one matrix row per line.
	 * Returns an empty string if the index is out of range.
	 */
	public String toString(int index) {
		String s = "";

		if (index < list.size()) {
			int[][] m = list.get(index);
			for (int i = 0; i < m.length; i++)
				s += Arrays.toString(m[i]) + "\n";
		}
		
		return s;
	}
	
	public static void main(String[] args) {

		try {
			Topology t = new Topology(args[0]);
			
			System.out.printf("No of topologies = %d\n", t.size());
			for (int i = 0; i < t.size(); i++) {
				System.out.printf("topology #%d\n", i);
				System.out.println(t.toString(i));
			}
			
		} catch (IOException e) {
			System.out.println(e);
		}
		
	}
}
