/*
 * Holds lists of Matchup objects, sorts the single list for display, and saves or loads only their
 * names and filters through data streams. writeTo and readFrom use the same order: the group
 * count, then for each group its size followed by name and filter pairs. Loaded matchups carry no
 * computed results.
 */
package app.ui;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Comparator;

import lombok.SneakyThrows;

final class MatchupGroup
{
	public MatchupGroup()
	{
		groups = new ArrayList<ArrayList<Matchup>>();
	}
	
	public final ArrayList sortedMatchups(final int board)
	{
		final ArrayList matchups = new ArrayList();
		// Any group count other than one yields an empty list.
		if( groups.size() != 1 ) return matchups;
		
		matchups.addAll(groups.get(0));
		
		// The negated comparisons sort descending: by sums at the board index in mode 3, by weight
		// in mode 4, and by probabilities at the board index otherwise.
		if( Result.sortMode == 3 )
			matchups.sort((Comparator<Matchup>) (a, b) -> -Double.compare( a.sums[board], b.sums[board] ));		
		else if( Result.sortMode == 4 )
			matchups.sort((Comparator<Matchup>) (a, b) -> -Double.compare( a.weight, b.weight ));		
		else matchups.sort((Comparator<Matchup>) (a, b) -> -Double.compare( a.probabilities[board], b.probabilities[board] ));		
		return matchups;
	}
	
	/**
	 * Lombok rethrows stream IOExceptions without declaring them.
	 */
	@SneakyThrows
	public final void writeTo(final DataOutputStream stream)
	{
		stream.writeInt(groups.size());
		for( ArrayList<Matchup> group : groups )
		{
			stream.writeInt(group.size());
			for( Matchup matchup : group )
			{
				stream.writeUTF(matchup.name);
				stream.writeUTF(matchup.filter);
			}
		}
	}
	
	@SneakyThrows
	public static MatchupGroup readFrom(final DataInputStream stream)
	{
		final MatchupGroup matchupGroup = new MatchupGroup();
		
		for( int g = 0, gn = stream.readInt(); g < gn; g+=1 )
		{
			final int totalCount = stream.readInt();
			final ArrayList<Matchup> group = new ArrayList<Matchup>();
			
			for( int i = 0; i < totalCount; i++)
			{
				final String matchupName = stream.readUTF();
				final String matchupFilter = stream.readUTF();
				group.add(new Matchup(matchupName, matchupFilter));
			}
			matchupGroup.groups.add(group);
		}
		return matchupGroup;
	}
	
	ArrayList<ArrayList<Matchup>> groups;
}
