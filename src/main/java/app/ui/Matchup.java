/*
 * Pairs a named filter with a 270725-bit set recording which hands match it, along with result
 * arrays and a weight. update re-evaluates only when the card buffer differs from the copy kept at
 * the last evaluation. evaluate asks the parser for the bits, or sets all of them for an empty or
 * "*" filter.
 */
package app.ui;

import java.util.BitSet;

public final class Matchup
{
	public Matchup(final String name, final String filter)
	{
    	this.name=name;
    	this.filter=filter;
    	
    	matched = new BitSet(270725);
    	
		probabilities=new double[0]; 
    	
	}
	public final void update(final CharsetPatternParser evaluator, final Card[] buffer)
	{			
    	if(!(matched != null && HandGrouping.sameCards(buffer, lastCards)) )
    	{
    		// Cloned so that later writes into the caller's buffer are seen as a change.
    		lastCards = buffer.clone();
    		evaluate(evaluator, buffer);
    	}
	}
	
	public final void evaluate(final CharsetPatternParser evaluator, final Card[] buffer)
	{
		if( filter.length() > 0 && !(filter.length() == 1 && filter.charAt(0) == '*') )
			matched = evaluator.toBitSet(matched, filter, buffer, StrategyPanel.gameType);
		else
			matched.set(0, 270725);
	}

	private static String formatArray(final double[] array)
	{
		final StringBuffer buffer = new StringBuffer(FrequencyCounter.unshift1(new char[0]));
		
		for( int i = 0; i < array.length; i+=1 )
		{
			// Rounds to three decimals, so 0.12345 becomes 0.123.
			buffer.append(Math.round(array[i]*1000.0)/1000.0);
			if( i == array.length-1 ) continue;
			buffer.append(FrequencyCounter.unshift2(new char[]{}));
		}
		return buffer.toString();
	}
	
	@Override public final String toString()
	{
		return name + FrequencyCounter.unshift3(new char[]{}) + formatArray(probabilities) + "," + formatArray(sums) + "," + weight; 
	}
	
	String name;
	String filter;
	private Card[] lastCards;
	BitSet matched;
	double counts[],probabilities[],sums[],weight;
}
