/*
 * Wraps an integer action code and converts between codes, scores, text labels and a default
 * choice taken from a GameState. Codes above 40000 carry a percentage as code − 40000. Codes above
 * threshold carry an amount as code − threshold. The small codes 0–9 and −1 have fixed labels.
 * decide reads the state's phase, turn, limits and chips and returns one of the cached instances.
 * BidFieldListener builds codes with the same two offsets, so describe can render them back.
 */
package app.ui;

public final class Bid {
   /**
    * Public and mutable. BidFieldListener adds it to typed amounts and describe subtracts it, so
    * changing it at runtime changes how existing amount codes are read.
    */
   public static int threshold = 11;
   /**
    * Cached instances returned by decide, so repeated calls do not allocate.
    */
   private static Bid bid4 = new Bid(4);
   private static Bid bid9 = new Bid(9);
   public static final Bid bid2 = new Bid(2);
   private static Bid bid5 = new Bid(5);
   public static final Bid[] allBids;
   private int value;

   static {
      new Bid(3);
      // One instance per code 0 to 8, so allBids[i].getValue() == i.
      allBids = new Bid[9];

      for(int i = 0; i < 9; ++i) {
         allBids[i] = new Bid(i);
      }

   }

   public Bid(int value) {
      this.value = value;
   }

   /**
    * Fixed ranking scores for codes 3, 2, 9, 4, 7 and 8, with code 3 far above the rest. Any other
    * code, including percentage and amount codes, scores as its own value: scoreFor(5) is 5 and
    * scoreFor(40030) is 40030.
    */
   public static int scoreFor(int bid) {
      if (bid == 3) {
         return 50000000;
      } else if (bid == 2) {
         return 40100;
      } else if (bid == 9) {
         return 40075;
      } else if (bid == 4) {
         return 40050;
      } else if (bid == 7) {
         return 40025;
      } else {
         return bid == 8 ? 40200 : bid;
      }
   }

   public static Bid decide(GameState state) {
      GameState lastInPhase;
      if (state.phase > 0) {
         GameState node = state;

         // Climbs parents while the phase stays positive. lastInPhase ends on the topmost node of
         // that unbroken run, or on state itself if its parent has phase 0 or is null.
         for(lastInPhase = state; node != null && node.phase > 0; node = node.parent) {
            lastInPhase = node;
         }

         // Compares the chips held by that earliest node against the room left to the player on
         // turn (limit minus chips). A ratio above 0.12 gives bid4, otherwise bid9.
         return lastInPhase.totalChips() / (state.limits[state.turn] - state.chips[state.turn]) > 0.12D ? bid4 : bid9;
      } else {
         int actor;
         // A negative nextActor() takes this branch. The choice then depends only on the turn
         // player's limit and the player count.
         if ((actor = state.nextActor()) < 0) {
            // A limit under 49 minimum bets returns bid5. For example, with a minimum bet of 100
            // any limit below 4900.
            if (state.limits[state.turn] < state.minimumBet() * 49) {
               return bid5;
            } else if (state.playerCount > 2) {
               switch(state.turn) {
               case 0:
                  return bid4;
               case 1:
                  return bid2;
               default:
                  return bid9;
               }
            } else {
               return bid9;
            }
         } else {
            // The choice now depends on the actor: whether canBeat(actor) holds, whether the actor
            // holds fewer than 8000 chips, and whether the turn player's limit is under 52000.
            boolean beatable = state.canBeat(actor);
            boolean belowLimit = state.limits[state.turn] < 52000;
            if (state.chips[actor] < 8000) {
               if (beatable) {
                  if (belowLimit) {
                     return bid4;
                  } else {
                     return bid9;
                  }
               } else {
                  return belowLimit ? bid9 : bid2;
               }
            } else {
               // The actor holds 8000 or more chips. This returns bid9 unless the state accepts
               // bid9 at the 0.45 level, in which case it returns bid4.
               return !state.isAcceptable(0.45D, bid9) ? bid9 : bid4;
            }
         }
      }
   }

   /**
    * Returns true for every code except 0, 1 and 3. That includes −1, percentage codes and amount
    * codes.
    */
   public static boolean isContract(int bid) {
      return bid != 0 && bid != 3 && bid != 1;
   }

   @Override
   public final boolean equals(Object obj) {
      return this.value == ((Bid)obj).value;
   }

   /**
    * Branch order matters. Percentage codes are tested before amount codes, so 40045 prints 45
    * with a percent sign. With threshold 11, code 16 prints the amount 5.
    */
   public static String describe(GameState state, int code) {
      if (code > 40000) {
         return FrequencyCounter.unshift15(new char[0]) + (code - 40000) + "%";
      } else if (code > threshold) {
         return FrequencyCounter.unshift16(new char[0]) + (code - threshold) + "";
      } else if (state != null && code == 1) {
         return state.chips[state.turn] == state.maxChips() ? FrequencyCounter.unshift17(new char[0]) : FrequencyCounter.unshift18(new char[0]);
      } else if (code == 2) {
         return FrequencyCounter.unshift19(new char[0]);
      } else if (code == 0) {
         return FrequencyCounter.unshift20(new char[0]);
      } else if (code == 3) {
         return FrequencyCounter.unshift21(new char[0]);
      } else if (code == 1) {
         return FrequencyCounter.unshift22(new char[0]);
      } else if (code == 4) {
         return FrequencyCounter.unshift23(new char[0]);
      } else if (code == 6) {
         return FrequencyCounter.unshift24(new char[0]);
      } else if (code == 8) {
         return FrequencyCounter.unshift25(new char[0]);
      } else if (code == 7) {
         return FrequencyCounter.unshift26(new char[0]);
      } else if (code == 5) {
         return FrequencyCounter.unshift27(new char[0]);
      } else if (code == 9) {
         return FrequencyCounter.unshift28(new char[0]);
      } else {
         // −1, the code for an empty or unparsable entry, has its own label. Unmatched codes such
         // as 10, 11 or other negatives share the last label.
         return code == -1 ? FrequencyCounter.unshift29(new char[0]) : FrequencyCounter.unshift30(new char[0]);
      }
   }

   /**
    * Passes a null state, so code 1 always gets the stateless label.
    */
   public static String describeBid(Bid bid) {
      return describe(null, bid.value);
   }

   public static String describeValue(int code) {
      return describe(null, code);
   }

   public final int getValue() {
      return this.value;
   }
}
