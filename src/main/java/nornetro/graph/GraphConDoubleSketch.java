package nornetro.graph;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;
import java.util.Scanner;

import nornetro.business.Constants;

public class GraphConDoubleSketch {
	public static void readInputData(int K, int N, String fileInput,
			String delimiter, double[][] data, double[] mean, double[] std)
			throws Exception {
		Scanner scannerInput = new Scanner(new FileInputStream(fileInput));
		String tmpFolder = Constants.FILE_TMP_OUTPUT;
		BufferedWriter writer = null;
		String[] vals = (String[]) null;
		String s;
		for (int i = 0; i < K; i++) {
			s = scannerInput.nextLine();
			vals = s.split(delimiter);
			for (int j = 0; j < N; j++) {
				data[i][j] = Double.parseDouble(vals[j]);
				mean[j] += data[i][j] / K;
			}
		}
		for (int input = 0; input < N; input++) {
			std[input] = 0;
			writer = new BufferedWriter(new FileWriter(new File(tmpFolder
					+ File.separator + Integer.toString(input) + ".dat")));
			for (int i = 0; i < K; i++) {
				std[input] += (data[i][input] - mean[input])
						* (data[i][input] - mean[input]);
				writer.write(Double.toString(data[i][input]));
				if (i != K - 1) {
					writer.newLine();
				}
			}
			writer.flush();
			writer.close();
		}
		scannerInput.close();
	}

	public static int[] readRandomVectors(int K, int s1, int s2,
			String fileInput) throws Exception {
		Scanner scannerInput = new Scanner(new FileInputStream(fileInput));
		int[] sumVectors = new int[s1 * s2];
		String[] vals = (String[]) null;
		for (int i = 0; i < s2; i++) {
			for (int j = 0; j < s1; j++) {
				vals = scannerInput.nextLine().split(" ");
				int tmpPos = i * s1 + j;
				sumVectors[tmpPos] = 0;
				for (int input = 0; input < K; input++) {
					if (vals[input].equals("+1")) {
						sumVectors[tmpPos] += 1;
					} else if (vals[input].equals("-1")) {
						sumVectors[tmpPos] -= 1;
					} else {
						throw new Exception("illegal input");
					}
				}
			}
		}
		return sumVectors;
	}

	public static int[] createRandomVectors(int K, int s1, int s2,
			String fileOutput) throws Exception {
		BufferedWriter writer = new BufferedWriter(
				new FileWriter(new File(fileOutput)));
		Random random = new Random();
		int start = 0;
		int end = 1;
		int rand = 0;
		int[] sumVectors = new int[s1 * s2];
		for (int i = 0; i < s2; i++) {
			for (int j = 0; j < s1; j++) {
				int tmpPos = i * s1 + j;
				sumVectors[tmpPos] = 0;
				for (int input = 0; input < K; input++) {
					rand = start + random.nextInt(end - start + 1);
					if (rand == 0) {
						writer.write("+1 ");
						sumVectors[tmpPos] += 1;
					} else if (rand == 1) {
						writer.write("-1 ");
						sumVectors[tmpPos] -= 1;
					}
				}
				writer.newLine();
			}
		}
		writer.flush();
		writer.close();
		return sumVectors;
	}

	public static double[][] computeDataStatistics(String fileInput, int K,
			int N, double hashMax, int T, SortedObject[] dimsos,
			String vectorFile1, String vectorFile2, int s1, int s2, double[] s)
			throws Exception {
		double[][] data = new double[K][N];
		double[] mean = new double[N];
		double[] std = new double[N];
		long start = System.currentTimeMillis();
		readInputData(K, N, fileInput, Constants.FIELD_DELIMITER, data, mean,
				std);
		int[] sumVectors1 = readRandomVectors(K, s1, s2, vectorFile1);
		long end = System.currentTimeMillis();
		Constants.MISC += end - start;
		SortedObject[] sos = new SortedObject[K];
		SortedObjectComparator c = new SortedObjectComparator();
		double[][] coefs = new double[N][];
		String tmpFolder = Constants.FILE_TMP_OUTPUT;
		BufferedWriter writer = null;
		for (int dim1 = 0; dim1 < N; dim1++) {
			Scanner vector1 = new Scanner(new FileInputStream(vectorFile1));
			Scanner vector2 = new Scanner(new FileInputStream(vectorFile2));
			writer = new BufferedWriter(new FileWriter(new File(tmpFolder
					+ File.separator + Integer.toString(dim1) + "Sketch.txt")));
			coefs[dim1] = new double[N - dim1 - 1];
			s[dim1] = 0;
			for (int ob = 0; ob < K; ob++) {
				s[dim1] += data[ob][dim1];
				if (sos[ob] == null) {
					sos[ob] = new SortedObject(ob, data[ob][dim1]);
				} else {
					sos[ob].index = ob;
					sos[ob].value = data[ob][dim1];
				}
				for (int dim2 = dim1 + 1; dim2 < N; dim2++) {
					coefs[dim1][dim2 - dim1 - 1] += (data[ob][dim1] - mean[dim1])
							* (data[ob][dim2] - mean[dim2]);
				}
			}
			Arrays.sort(sos, c);
			double sumActual = 0;
			double actualIA = 0;
			for (int i = 0; i < s2; i++) {
				for (int j = 0; j < s1; j++) {
					start = System.currentTimeMillis();
					String[] s_vector1 = vector1.nextLine().split(" ");
					String[] s_vector2 = vector2.nextLine().split(" ");
					end = System.currentTimeMillis();
					Constants.MISC += end - start;
					int tmpPos = i * s1 + j;
					double d1 = 0;
					double d2 = 0;
					int tmpVectorSum = sumVectors1[tmpPos];
					double sum = 0;
					double sumFull = 0;
					for (int ob = K - 1; ob >= 0; ob--) {
						double sketchval = sum
								+ tmpVectorSum
								* (hashMax - sos[ob].value);
						double sketchvalFull = sumFull
								+ (ob + 1)
								* (hashMax - sos[ob].value);
						if (s_vector2[sos[ob].index].equals("+1")) {
							d1 += sketchval;
							d2 += sketchvalFull;
						} else {
							d1 -= sketchval;
							d2 -= sketchvalFull;
						}
						sumFull += hashMax
								- sos[ob].value;
						if (s_vector1[sos[ob].index].equals("+1")) {
							sum += hashMax
									- sos[ob].value;
							tmpVectorSum--;
						} else {
							sum -= hashMax
									- sos[ob].value;
							tmpVectorSum++;
						}
						if ((i == 0) && (j == 0)) {
							actualIA += sumActual
									+ (ob + 1)
									* (hashMax - sos[ob].value);
							sumActual += hashMax
									- sos[ob].value;
						}
					}
					writer.write(Double.toString(d1) + " ");
					writer.write(Double.toString(d2) + " ");
				}
			}
			writer.write(Double.toString(actualIA));
			System.out.println();
			vector1.close();
			vector2.close();
			writer.flush();
			writer.close();
			System.out.println("sketch dim" + dim1);
		}
		data = (double[][]) null;
		int countItem = 0;
		for (int dim1 = 0; dim1 < N; dim1++) {
			for (int dim2 = dim1 + 1; dim2 < N; dim2++) {
				if ((std[dim1] != 0) && (std[dim2] != 0))
					coefs[dim1][dim2 - dim1 - 1] = Math.abs(coefs[dim1][dim2
							- dim1 - 1]
							/ Math.sqrt(std[dim1] * std[dim2]));
				else {
					coefs[dim1][dim2 - dim1 - 1] = 0;
				}
				dimsos[(countItem++)] = new SortedObject(dim1, dim2,
						coefs[dim1][dim2 - dim1 - 1]);
				coefs[dim1][dim2 - dim1 - 1] = 0;
			}
		}
		Arrays.sort(dimsos, c);
		ArrayList<Double> dVals = new ArrayList<>();
		int arrLen = 0;
		int countunchanged = 0;
		double lowestValue = -1.7976931348623157E308D;
		double[] t1 = new double[s2];
		double[] t2 = new double[s2];
		for (int k = dimsos.length - 1; k >= 0; k--) {
			int dim1 = dimsos[k].index;
			start = System.currentTimeMillis();
			Scanner vector1 = new Scanner(new FileInputStream(tmpFolder + File.separator
					+ Integer.toString(dim1) + "Sketch.txt"));
			String[] sumsAttr1 = vector1.nextLine().split(" ");
			vector1.close();
			end = System.currentTimeMillis();
			Constants.MISC += end - start;
			int dim2 = dimsos[k].index2;
			start = System.currentTimeMillis();
			Scanner vector2 = new Scanner(new FileInputStream(tmpFolder + File.separator
					+ Integer.toString(dim2) + "Sketch.txt"));
			String[] sumsAttr2 = vector2.nextLine().split(" ");
			vector2.close();
			end = System.currentTimeMillis();
			Constants.MISC += end - start;
			int tmpPos = 0;
			for (int i = 0; i < s2; i++) {
				t1[i] = 0;
				t2[i] = 0;
				for (int j = 0; j < s1; j++) {
					t1[i] += Double.parseDouble(sumsAttr1[tmpPos])
							* Double.parseDouble(sumsAttr2[tmpPos]) / s1;
					tmpPos++;
					t2[i] += Double.parseDouble(sumsAttr1[tmpPos])
							* Double.parseDouble(sumsAttr2[tmpPos]) / s1;
					tmpPos++;
				}
				t1[i] = Math.abs(t1[i]);
				t2[i] = Math.abs(t2[i]);
			}
			Arrays.sort(t1);
			Arrays.sort(t2);
			double Y1 = 0;
			double Y2 = 0;
			if (s2 % 2 == 1) {
				Y1 = t1[((s2 + 1) / 2 - 1)];
				Y2 = t2[((s2 + 1) / 2 - 1)];
			} else {
				Y1 = (t1[(s2 / 2 - 1)] + t1[(s2 / 2)]) / 2.0D;
				Y2 = (t2[(s2 / 2 - 1)] + t2[(s2 / 2)]) / 2.0D;
			}
			coefs[dim1][dim2 - dim1 - 1] = (Y1 - 2.0D * Y2 / K + Double
					.parseDouble(sumsAttr1[(s1 * s2 * 2)])
					/ K
					* (Double.parseDouble(sumsAttr2[(s1 * s2 * 2)]) / K));
			arrLen = dVals.size();
			if ((arrLen < T)
					|| ((arrLen == T) && (coefs[dim1][dim2 - dim1 - 1] > lowestValue))) {
				countunchanged = 0;
				arrLen = dVals.size();
				int start1 = 0;
				int end1 = arrLen - 1;
				boolean matched = false;
				int ind1 = arrLen;
				while (end1 >= start1) {
					ind1 = (end1 + start1) / 2;
					if (coefs[dim1][dim2 - dim1 - 1] > ((Double) dVals
							.get(ind1)).doubleValue()) {
						end1 = ind1 - 1;
					} else {
						if (coefs[dim1][dim2 - dim1 - 1] < ((Double) dVals
								.get(ind1)).doubleValue()) {
							start1 = ind1 + 1;
							continue;
						}
						matched = true;
						break;
					}
				}
				if (!matched) {
					ind1 = start1;
				}
				dVals.add(ind1,
						Double.valueOf(coefs[dim1][dim2 - dim1 - 1]));
				arrLen++;
				if (arrLen > T) {
					for (int ii = arrLen - 1; ii >= T; ii--) {
						dVals.remove(ii);
					}
				}
				arrLen = dVals.size();
				if (arrLen == T) {
					lowestValue = ((Double) dVals.get(T - 1)).doubleValue();
				}
			} else {
				countunchanged++;
				if (countunchanged == Constants.MAX_UNCHANGED) {
					break;
				}
			}
			System.out.println(lowestValue);
			System.out.println("--------" + k + "--------");
		}
		lowestValue = ((Double) dVals.get(T - 1)).doubleValue();
		for (int dim1 = 0; dim1 < N; dim1++) {
			if (coefs[dim1] == null) {
				coefs[dim1] = new double[N - dim1 - 1];
			}
			for (int dim2 = dim1 + 1; dim2 < N; dim2++) {
				if (coefs[dim1][dim2 - dim1 - 1] >= lowestValue) {
					coefs[dim1][dim2 - dim1 - 1] = 1;
				} else {
					coefs[dim1][dim2 - dim1 - 1] = 0;
				}
			}
		}
		return coefs;
	}

	public static void loadData(int K, int dim, String tmpFolder, double[] dt)
			throws Exception {
		Scanner dimData = new Scanner(new FileInputStream(tmpFolder + File.separator
				+ Integer.toString(dim) + ".dat"));
		String s;
		for (int ob = 0; ob < K; ob++) {
			s = dimData.nextLine();
			dt[ob] = Double.parseDouble(s);
		}
		dimData.close();
	}

	public static void loadStatistics(int K, int dim, String tmpFolder,
			double[][] dimStat) throws Exception {
		Scanner s1 = new Scanner(new FileInputStream(tmpFolder + File.separator
				+ Integer.toString(dim) + ".txt"));
		String[] vals = (String[]) null;
		String s;
		for (int ob = 0; ob < K; ob++) {
			s = s1.nextLine();
			vals = s.split(" ");
			for (int vCounter = 0; vCounter < 4; vCounter++)
				dimStat[ob][vCounter] = Double.parseDouble(vals[vCounter]);
		}
		s1.close();
	}

	public static void constructGraph(String fileInput, int K, int N,
			double min, double hashMax, int T, String graphFileOutput,
			String vectorFile1, String vectorFile2, int s1, int s2)
			throws Exception {
		double[] s = new double[N];
		SortedObject[] dimsos = new SortedObject[N * (N - 1) / 2];
		System.out.println("read input data...");
		double[][] coefs = computeDataStatistics(fileInput, K, N, hashMax, T,
				dimsos, vectorFile1, vectorFile2, s1, s2, s);
		System.out.println("end input data...");
		BufferedWriter writerGraph = new BufferedWriter(new FileWriter(new File(
				graphFileOutput)));
		for (int dim1 = 0; dim1 < N; dim1++) {
			for (int dim2 = 0; dim2 < N; dim2++)
				if (dim2 > dim1) {
					if (coefs[dim1][(dim2 - dim1 - 1)] == 1.0D) {
						writerGraph
								.write(Integer.toString(dim2) + " ");
					}
				} else if ((dim2 < dim1)
						&& (coefs[dim2][(dim1 - dim2 - 1)] == 1.0D)) {
					writerGraph.write(Integer.toString(dim2) + " ");
				}
			writerGraph.newLine();
		}
		writerGraph.flush();
		writerGraph.close();
	}
}
