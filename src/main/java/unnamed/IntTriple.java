/*
 * Holds three ints that start at zero or come from the constructor; first and second can be
 * changed afterwards, while third is set only by the constructor.
 */
package unnamed;

public final class IntTriple
{
	private int first, second, third;

    public IntTriple()
    {
    	first  = 0;
    	second = 0;
    	third  = 0;
    }
    
	public IntTriple(int f, int s, int t)
	{
		first  = f;
		second = s;
		third  = t;
	}
    
    public final void setSecond(int s)
	{
		second = s;
    }
    
	public final int getThird()
	{
		return third;
	}
	
	public final int getSecond()
	{
		return second;
	}
	
	public final int getFirst()
	{
		return first;
	}
	
	public final void setFirst(int f)
	{
		first = f;
	}
}
