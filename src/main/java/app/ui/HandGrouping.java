/*
 * Reads a text file of matchup lists into up to four buckets, chosen by board size: bucket 0 for
 * boards other than 3, 4 or 5 cards, then 1 to 3 for those sizes, or bucket 0 alone when the file
 * has no section markers. Each list holds Matchups read two lines at a time and ends with the
 * shared wildcard. findMatchup and countMatching locate a combo in a bucket's lists. resetAll,
 * evaluateAll and normalize manage each Matchup's per-board arrays, and writeTo/readFrom and copy
 * rebuild the same bucket structure.
 */
package app.ui;

import app.io.AppDirectory;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

final class HandGrouping
{
	/**
	 * Items for the .txt files in one folder under the working directory, computed when the class
	 * loads and rebuilt by reloadFiles.
	 */
	static FileListItem[] fileList = FileListItem.toItemsWithExtension(new AppDirectory(FrequencyCounter.unshift6(new char[]{})).listFiles(), "txt", false);
		
	
	public HandGrouping(final File file)
	{
    	// The file name must contain a dot, since lastIndexOf returning -1 makes substring throw.
    	name=file.getName().substring(0,file.getName().lastIndexOf('.'));
		try
		{
			int groupIndex = -1;
			int item = 0;
			
			final List<String> matchupLines = Files.readAllLines(file.toPath());
			
			// If the first line is not an integer, limit falls back to 100 scaled and item stays
			// 0, so that line is parsed as content; for example "40" with scale 1.5 gives 60.
			try
			{ limit = Math.round(Integer.parseInt(matchupLines.get(item)) * Launcher.scale); item++; } // Optional first line.
			catch( final Exception e ) { limit = Math.round(100f * Launcher.scale); }
			for(int i=item; i<matchupLines.size(); i++)
			{
				final String line = matchupLines.get(i).toLowerCase(Locale.US);
				if( line.trim().length() == 0 ) { continue; }
				// Four marker lines switch the bucket that the following lists go into; they are
				// not stored themselves.
				if( line.startsWith(FrequencyCounter.unshift8(new char[]{}) )) {
					groupIndex = 0;
					continue; } 
				if( line.startsWith(FrequencyCounter.unshift9(new char[]{}) )) {
					groupIndex = 1;
					continue; } 
				if( line.startsWith(FrequencyCounter.unshift10(new char[]{}) )) {
					groupIndex = 2;
					continue; } 
				if( line.startsWith(FrequencyCounter.unshift11(new char[]{}) )) {
					groupIndex = 3;
					continue; } 
				final ArrayList<Matchup> matchups = new ArrayList<Matchup>();
				// parseMatchups returns the last line it consumed, so the loop's i++ resumes just
				// after the list.
				i = parseMatchups(matchups, i, matchupLines);
				// Always add the last * element.
				matchups.add(wildcard);
									
				// Lists before any marker have groupIndex -1 and go into bucket 0.
				buckets[Math.max(0, groupIndex)].groups.add(matchups);
			}
			// Without markers only bucket 0 is kept, and the one-bucket checks elsewhere then
			// route every board size to it.
			if( groupIndex < 0 )
			{ buckets = Arrays.copyOf(buckets, 1);
			}
		}
		catch( final IOException e ) { e.printStackTrace(); }
	}

	private static int parseMatchups(final ArrayList<Matchup> matchups, int item, final List<String> matchupLines)
	{
		int i = item;
		for( ; i < matchupLines.size(); i++ )
		{
			final String line = matchupLines.get(i).toLowerCase(Locale.US);
			if( line.trim().length() == 0 ) continue;
			if( line.startsWith(FrequencyCounter.unshift12(new char[]{}) ) ||
					line.startsWith(FrequencyCounter.unshift13(new char[]{}))  ||
					line.startsWith(FrequencyCounter.unshift14(new char[]{}))  ||
					line.startsWith(FrequencyCounter.unshift15(new char[]{})) ) break;
			if( line.startsWith(FrequencyCounter.unshift16(new char[]{'=', '='}) ) ) { i+=1; break; }
			// A name on the last line has no filter line and is dropped.
			if( i + 1 == matchupLines.size() ) { i+=1; break; }
			matchups.add(new Matchup(matchupLines.get(i), matchupLines.get(i + 1)));
			i += 1;
		}
		return i - 1;
	}
	public static void reloadFiles()
	{
		fileList = FileListItem.toItemsWithExtension(new AppDirectory(FrequencyCounter.unshift17(new char[]{})).listFiles(), "txt", false);
	}
	
	private HandGrouping(final String name) { this.name = name; }
	
	public static boolean sameCards(final Card[] lastCards, final Card[] cards)
	{
		// Two empty arrays count as the same.
		if( lastCards == null || cards == null ) return false;
		if( lastCards.length != cards.length ) return false;
		for( int i = 0; i < lastCards.length; i+=1 )
		{
			if( !lastCards[i].sameAs(cards[i]) ) return false;
		}
		return true;
	}
	
	public final Matchup findMatchup(final CharsetPatternParser evaluator, final int combo, final Card[] cards)
	{
		int groupIndex = 0;
		if( cards.length == 3 ) groupIndex = 1; // Flop board.
		else if( cards.length == 4 ) groupIndex = 2; // Turn board.
		else if( cards.length == 5 ) groupIndex = 3; // River board.
		
		if( buckets.length == 1 )
			groupIndex = 0;
		
		final MatchupGroup group = buckets[groupIndex];
		for( final ArrayList<Matchup> matchups : group.groups )
		{
			for( final Matchup matchup : matchups )
			{
				// Each Matchup is updated for these cards before its bit is read, so the result is
				// the first match in list order across the bucket's lists, or null.
				matchup.update(evaluator, cards);
				if( matchup.matched.get(combo) )
				{
					return matchup;
				}
			}
		}
		return null;
	}
	
	public final int countMatching(final int combo, int groupIndex, final FrequencyCounter lookups)
	{
		if( buckets.length == 1 )
			groupIndex = 0;
		
		final MatchupGroup group = buckets[groupIndex];
		int count = 0;
		
		for( final ArrayList<Matchup> matchups : group.groups )
		{
			// Builds a mixed-radix code from the position of the first match in each list: with
			// lists of sizes 3 and 4 and matches at positions 1 and 2, count goes 0, 1, then 1*4 =
			// 4, then 6. The matched bits are read as they stand, not updated.
			count *= matchups.size();
			for( final Matchup matchup : matchups )
			{
				if( matchup.matched.get(combo) ) break;
				count += 1;
			}
		}
		
		// An unseen code is stored with getAdditions() as its value and that value is returned.
		if( lookups.contains(count) ) return lookups.countOf(count);
		final int pos = lookups.getAdditions();
		lookups.put(count, pos);
		return pos;
	}
	
	public final void evaluateAll(final CharsetPatternParser evaluator, final Card[] cards)
	{
		for( final MatchupGroup group : buckets )
		{
			for( final ArrayList<Matchup> matchups : group.groups )
			{
				for( final Matchup matchup : matchups )
				{
					matchup.evaluate(evaluator, cards);
				}
			}
		}
	}
	public static FrequencyCounter newCounter() { return new FrequencyCounter(); }
	public static void resetCounter(final FrequencyCounter counter) { counter.clear(); }
	public final void normalize()
	{
		for( final MatchupGroup group : buckets )
		{
			for( final ArrayList<Matchup> matchups : group.groups )
			{
				for( final Matchup matchup : matchups )
				{ 
					// sums become averages over counts per board, and probabilities are scaled to
					// total 1 unless they are all zero.
					double total = 0;
					for( int i = 0; i < matchup.probabilities.length; i += 1 )
					{
						total += matchup.probabilities[i];
						if( matchup.counts[i] > 0 ) matchup.sums[i] /= matchup.counts[i];
					}
					if( total > 0 )
						for( int i = 0; i < matchup.probabilities.length; i += 1 )
							matchup.probabilities[i] /= total;
				}
			}
		}
	}
	public final void resetAll(final int boardCombinations)
	{
		for( final MatchupGroup group : buckets )
		{
			for( final ArrayList<Matchup> matchups : group.groups )
			{
				for( final Matchup matchup : matchups )
				{
					// Shorter arrays are replaced; longer ones keep their length and are zeroed by
					// copying the cleared probabilities over sums and counts.
					if( matchup.probabilities.length < boardCombinations )
					{
						matchup.probabilities = new double[boardCombinations];
						matchup.sums = new double[boardCombinations];
						matchup.counts = new double[boardCombinations];
					}
					else
					{
						Arrays.fill(matchup.probabilities, 0);
						System.arraycopy(matchup.probabilities, 0, matchup.sums, 0, matchup.probabilities.length);
						System.arraycopy(matchup.probabilities, 0, matchup.counts, 0, matchup.probabilities.length);
					}
					matchup.weight = 0;
				}
			}
		}
	}
	public final ArrayList getSortedMatchups(final int board)
	{
		return buckets[0].sortedMatchups(board);
	}
	/**
	 * Product of the list sizes, the size of countMatching's code range: sizes 3 and 4 give 12; an
	 * empty bucket gives 0.
	 */
	public final int countCombos(int groupIndex)
	{
		if( buckets.length == 1 ) groupIndex = 0;
		
		final MatchupGroup group = buckets[groupIndex];
		int count = 0;
		
		if( group.groups.isEmpty() ) return count;
			
		count += group.groups.get(0).size();
		for( int i = 1; i < group.groups.size(); i++ )
			count *= group.groups.get(i).size();
		return count;		
	}
	
	public final void writeTo(final OutputStream output) throws IOException
	{
		// Closing the DataOutputStream also closes output.
		try(DataOutputStream stream = new DataOutputStream(output)) {
			stream.writeUTF(name);
			
			stream.writeInt(buckets.length);
			for( final MatchupGroup group : buckets ) group.writeTo(stream);
		}
	}
	public static HandGrouping readFrom(InputStream input)
	{
		HandGrouping grouping = null;
		try(DataInputStream stream = new DataInputStream(input)) {
			// Any exception is printed and whatever was built so far is returned, or null if the
			// name could not be read.
			grouping = new HandGrouping(stream.readUTF());
			
			final int bucketCount = stream.readInt();
			for( int i = 0; i < bucketCount; i += 1 )
			{
				grouping.buckets[i] = MatchupGroup.readFrom(stream);
			}
			// Trims to one bucket so lookups treat a single-bucket file as in the constructor.
			if( bucketCount == 1 ) grouping.buckets = Arrays.copyOf(grouping.buckets, 1);
		} catch( final Exception e ) { e.printStackTrace(); }
		
		return grouping;
	}
	
	public final HandGrouping copy()
	{
		final HandGrouping copy = new HandGrouping(this.name);
		
		copy.buckets = new MatchupGroup[this.buckets.length];
		
		for( int i = 0; i < this.buckets.length; i++)
		{
			final MatchupGroup source = this.buckets[i];
			
			final MatchupGroup bucket = new MatchupGroup();
			for( final ArrayList<Matchup> matchupList : source.groups )
			{
				final ArrayList<Matchup> newMatchupList = new ArrayList<Matchup>();
				
				for( final Matchup matchup : matchupList )
				{
					// Only names and filters are carried over, so statistics start empty and limit
					// keeps its default.
					newMatchupList.add(new Matchup(matchup.name, matchup.filter));
				}
				bucket.groups.add(newMatchupList);
			}
			copy.buckets[i] = bucket;
		}
		return copy;
	}
	
	/**
	 * Four empty buckets by default; readFrom fills them by index.
	 */
	private MatchupGroup buckets[] = new MatchupGroup[]{new MatchupGroup(),new MatchupGroup(),new MatchupGroup(), new MatchupGroup()};
	
	private String name;
	
	/**
	 * The same instance ends every list parsed by the constructor.
	 */
	private Matchup wildcard = new Matchup(FrequencyCounter.unshift7(new char[]{}), "*");
	
	int limit;
}
