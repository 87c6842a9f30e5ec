/*
 * Holds a fixed table of CPU choices, CPU_STRATEGY, made of three groups of ten rows with four
 * entries each. Each non-null entry stores a percentage and a list of bet values, with the closed
 * game in slot 0 and the opened game in slot 1. getPercent and getAvailableBets pick the slot from
 * a wasOpened flag. Some table entries are null, so code reading the table must check before
 * calling these methods.
 */
package com.solsanix.games.poker;

/**
 * CPU strategy.
 * 
 */
public class PokerStrategy
{
	// CPU strategy table
	public static PokerStrategy CPU_STRATEGY[][][] =
		{{
		{
				new PokerStrategy(70, new int[] { 5 }, 20, new int[] { 5 }),
				null,
				null,
				new PokerStrategy(30, new int[0], 80, new int[0])
		},
		{
				new PokerStrategy(90, new int[] { 5, 6 }, 95, new int[] { 5, 6 }),
				null,
				null,
				new PokerStrategy(10, new int[0], 5, new int[0])
		},
		{
				new PokerStrategy(100, new int[] { 6, 7 }, 100, new int[] { 6, 7 }),
				null,
				null,
				new PokerStrategy(0, new int[0], 0, new int[0])
		},
		{
				new PokerStrategy(100, new int[] { 6, 7, 8 }, 100, new int[] { 6, 7, 8 }),
				null,
				null,
				new PokerStrategy(0, new int[0], 0, new int[0])
		},
		{
				new PokerStrategy(100, new int[] { 7, 8, 9 }, 100, new int[] { 7, 8, 9 }),
				null,
				null,
				new PokerStrategy(0, new int[0], 0, new int[0])
		},
		{
				new PokerStrategy(100, new int[] { 7, 8, 9, 10 }, 100, new int[] { 7, 8, 9, 10 }),
				null,
				null,
				new PokerStrategy(0, new int[0], 0, new int[0])
		},
		{
				new PokerStrategy(100, new int[] { 7, 8, 9, 10 }, 100, new int[] { 7, 8, 9, 10 }),
				null,
				null,
				new PokerStrategy(0, new int[0], 0, new int[0])
		},
		{
				new PokerStrategy(100, new int[] { 7, 8, 9, 10 }, 100, new int[] { 7, 8, 9, 10 }),
				null,
				null,
				new PokerStrategy(0, new int[0], 0, new int[0])
		},
		{
				new PokerStrategy(100, new int[] { 7, 8, 9, 10 }, 100, new int[] { 7, 8, 9, 10 }),
				null,
				null,
				new PokerStrategy(0, new int[0], 0, new int[0])
		},
		{
				new PokerStrategy(100, new int[] { 7, 8, 9, 10 }, 100, new int[] { 7, 8, 9, 10 }),
				null,
				null,
				new PokerStrategy(0, new int[0], 0, new int[0])
		}
		},
		{
		{
				null,
				new PokerStrategy(5, new int[] { 8, 9, 10 }, 5, new int[] { 9, 10 }),
				new PokerStrategy(80, new int[0], 80, new int[0]),
				new PokerStrategy(15, new int[0], 15, new int[0])
		},
		{
				null,
				new PokerStrategy(25, new int[] { 5 }, 25, new int[] { 5 }),
				new PokerStrategy(75, new int[0], 75, new int[0]),
				new PokerStrategy(0, new int[0], 0, new int[0])
		},
		{
				null,
				new PokerStrategy(75, new int[] { 5, 6 }, 75, new int[] { 5, 6 }),
				new PokerStrategy(25, new int[0], 25, new int[0]),
				new PokerStrategy(0, new int[0], 0, new int[0])
		},
		{
				null,
				new PokerStrategy(90, new int[] { 7, 8 }, 85, new int[] { 7, 8 }),
				new PokerStrategy(10, new int[0], 10, new int[0]),
				new PokerStrategy(0, new int[0], 0, new int[0])
		},
		{
				null,
				new PokerStrategy(100, new int[] { 8, 9 }, 100, new int[] { 8, 9 }),
				new PokerStrategy(0, new int[0], 0, new int[0]),
				new PokerStrategy(0, new int[0], 0, new int[0])
		},
		{
				null,
				new PokerStrategy(100, new int[] { 9, 10 }, 100, new int[] { 9, 10 }),
				new PokerStrategy(0, new int[0], 0, new int[0]),
				new PokerStrategy(0, new int[0], 0, new int[0])
		},
		{
				null,
				new PokerStrategy(100, new int[] { 9, 10 }, 100, new int[] { 9, 10 }),
				new PokerStrategy(0, new int[0], 0, new int[0]),
				new PokerStrategy(0, new int[0], 0, new int[0])
		},
		{
				null,
				new PokerStrategy(100, new int[] { 9, 10 }, 100, new int[] { 9, 10 }),
				new PokerStrategy(0, new int[0], 0, new int[0]),
				new PokerStrategy(0, new int[0], 0, new int[0])
		},
		{
				null,
				new PokerStrategy(100, new int[] { 9, 10 }, 100, new int[] { 9, 10 }),
				new PokerStrategy(0, new int[0], 0, new int[0]),
				new PokerStrategy(0, new int[0], 0, new int[0])
		},
		{
				null,
				new PokerStrategy(100, new int[] { 9, 10 }, 100, new int[] { 9, 10 }),
				new PokerStrategy(0, new int[0], 0, new int[0]),
				new PokerStrategy(0, new int[0], 0, new int[0])
		}
		},
		{
		{
				null,
				null,
				new PokerStrategy(50, new int[0], 20, new int[0]),
				new PokerStrategy(50, new int[0], 80, new int[0])
		},
		{
				null,
				null,
				new PokerStrategy(100, new int[0], 95, new int[0]),
				new PokerStrategy(0, new int[0], 5, new int[0])
		},
		{
				null,
				null,
				new PokerStrategy(100, new int[0], 100, new int[0]),
				new PokerStrategy(0, new int[0], 0, new int[0])
		},
		{
				null,
				null,
				new PokerStrategy(100, new int[0], 100, new int[0]),
				new PokerStrategy(0, new int[0], 0, new int[0])
		},
		{
				null,
				null,
				new PokerStrategy(100, new int[0], 100, new int[0]),
				new PokerStrategy(0, new int[0], 0, new int[0])
		},
		{
				null,
				null,
				new PokerStrategy(100, new int[0], 100, new int[0]),
				new PokerStrategy(0, new int[0], 0, new int[0])
		},
		{
				null,
				null,
				new PokerStrategy(100, new int[0], 100, new int[0]),
				new PokerStrategy(0, new int[0], 0, new int[0])
		},
		{
				null,
				null,
				new PokerStrategy(100, new int[0], 100, new int[0]),
				new PokerStrategy(0, new int[0], 0, new int[0])
		},
		{
				null,
				null,
				new PokerStrategy(100, new int[0], 100, new int[0]),
				new PokerStrategy(0, new int[0], 0, new int[0])
		},
		{
				null,
				null,
				new PokerStrategy(100, new int[0], 100, new int[0]),
				new PokerStrategy(0, new int[0], 0, new int[0])
		}
		}
		};

	// percents for the closed [0] and opened [1] game
	public int percents[] = new int[2];

	// available bets for the closed [0] and opened [1] game
	public int availableBets[][] = new int[2][];

	/**
	 * Table layout, checked row by row: the first group fills only entries 0 and 3, the second
	 * fills entries 1 to 3, and the third fills only entries 2 and 3. Only entry 0 of the first
	 * group and entry 1 of the second carry non-empty bet lists. Rows 5 to 9 of the first two
	 * groups are identical, as are rows 2 to 9 of the third.
	 */
	public PokerStrategy(int percentClosedGame, int[] availableBetsClosedGame, int percentOpenedGame, int[] availableBetsOpenedGame)
	{
		// Every percentage given in the table lies between 0 and 100.
		this.percents[0] = percentClosedGame;
		// The arrays are kept by reference, not copied, so changing an array returned by
		// getAvailableBets changes the shared static table.
		this.availableBets[0] = availableBetsClosedGame;

		this.percents[1] = percentOpenedGame;
		this.availableBets[1] = availableBetsOpenedGame;
	}

	/**
	 * Example: CPU_STRATEGY[0][0][0].getPercent(false) returns 70, and getPercent(true) returns
	 * 20.
	 */
	public int getPercent(boolean wasOpened)
	{
		// false maps to slot 0 (closed) and true to slot 1 (opened). getAvailableBets uses the
		// same mapping, so both methods read the same slot for a given flag.
		int state = !wasOpened ? 0 : 1;
		return percents[state];
	}

	public int[] getAvailableBets(boolean wasOpened)
	{
		// Example: CPU_STRATEGY[1][0][1] returns {8, 9, 10} for false and {9, 10} for true.
		// Entries built with empty lists return a zero-length array, not null.
		int state = !wasOpened ? 0 : 1;
		return availableBets[state];
	}
}
