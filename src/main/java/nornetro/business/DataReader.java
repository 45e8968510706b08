package nornetro.business;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Scanner;

public class DataReader {
	
	public static void generateBinaryFile(int numPoints, int numDims, String fileInput, String fileOutput, String delimiter) throws Exception {
		
		Scanner scanner = new Scanner(new FileInputStream(fileInput));
		DataOutputStream writerClique = new DataOutputStream(new FileOutputStream(new File(fileOutput)));
		String delimiter2 = delimiter;
		String data;
		String []vals = null;
		int pid = -1;
		for (int row = 0; row < numPoints; row++) {
		    data = scanner.nextLine();
		    vals = data.split(delimiter2);
		    pid++;
	        
	        writerClique.writeInt(pid);
	        for (int col = 0; col < numDims; col++) {
               	writerClique.writeDouble(Double.parseDouble(vals[col]));
	        }
			writerClique.writeInt(Integer.parseInt(vals[vals.length-1]));   //class ID
		}// for data
		scanner.close();
		writerClique.close();
	}
}
