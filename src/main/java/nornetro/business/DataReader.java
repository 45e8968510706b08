/*
 * Converts the first numPoints lines of a delimited text file into binary records, each holding a
 * sequential int id starting at 0, numDims doubles from the leading columns, and an int taken from
 * the last column.
 */
package nornetro.business;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Scanner;

public class DataReader {
	
	public static void generateBinaryFile(int numPoints, int numDims, String fileInput, String fileOutput, String delimiter) throws Exception {
		
		Scanner scanner = new Scanner(new FileInputStream(fileInput));
		DataOutputStream writer = new DataOutputStream(new FileOutputStream(new File(fileOutput)));
		String data;
		String []vals = null;
		int pid = -1;
		for (int row = 0; row < numPoints; row++) {
		    data = scanner.nextLine();
		    vals = data.split(delimiter);
		    pid++;
	        
	        writer.writeInt(pid);
	        for (int col = 0; col < numDims; col++) {
               	writer.writeDouble(Double.parseDouble(vals[col]));
	        }
			// The last field is read whatever numDims is, so every row must end with an integer.
			writer.writeInt(Integer.parseInt(vals[vals.length-1]));   //class ID
		}// for data
		scanner.close();
		writer.close();
	}
}
