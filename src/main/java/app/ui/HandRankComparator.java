/*
 * Orders boxed Integer values in ascending order of their Bid.scoreFor score.
 */
package app.ui;

import java.util.Comparator;

final class HandRankComparator implements Comparator {
   @Override
   public final int compare(Object first, Object second) {
      Integer left = (Integer)first;
      Integer right = (Integer)second;
      return Bid.scoreFor(left.intValue()) - Bid.scoreFor(right.intValue());
   }
}
