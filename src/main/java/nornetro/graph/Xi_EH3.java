/*
 * Maps each integer index to a pseudo-random +1 or -1: the constructor derives two seeds from two
 * ints, and element passes them with the index to EH3.
 */
package nornetro.graph;

class Xi_EH3 {
	public int [] seeds = new int[2];
	 
	public Xi_EH3(int I1, int I2)
	{		
	 	int	k_mask = -1;
		long val = 1;
		
		// I1<<16 has zero low bits, so this keeps only the lowest bit of I2.
		seeds[0] = (int)(((I1<<16)^(I2&0xffff)) & val);
		
		I1 = 36969 * (I1&0xffff) + (I1>>16);
		I2 = 18000 * (I2&0xffff) + (I2>>16);
		
		seeds[1] = (((I1<<16)^(I2&0xffff)) & k_mask);
	}
	
	public double element(int j)
	{
		
		int i0 = seeds[0];
		int i1 = seeds[1];

		double res = EH3(i0,i1,j);
		
		  return res;
	}		
	
	// parity of the bits of x
	public static int seq_xor(int x) {	
		x ^= x >> 16;
		x ^= x >> 8;
		x ^= x >> 4;
		x ^= x >> 2;
		x ^= x >> 1;
		return( x & 0x00000001 );
	  }
	  
	// returns +1 or -1 for index j
	public static int EH3 (int i0, int I1, int j) {
		int mask = 0xAAAAAAAA;	
		// The second term keeps odd bits k where bits k and k-1 of j are both set.
		int p_res = ((I1 & j) ^ (j & (j<<1) & mask));
		int res = ((i0 ^ seq_xor(p_res))&1) == 1? 1:-1;		
		return res;
	  }
}
