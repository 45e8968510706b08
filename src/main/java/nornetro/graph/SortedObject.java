/*
 * Plain holder of an index, an optional second index and a double value, all public and mutable.
 */
package nornetro.graph;

public class SortedObject {
	public int index;
	public int index2;
	public double value;

	public SortedObject(int index, double value)
	{
		this.index = index;
		this.value = value;
	}
	
	public SortedObject(int index, int index2, double value)
	{
		this.index = index;
		this.index2 = index2;
		this.value = value;
	}
}
