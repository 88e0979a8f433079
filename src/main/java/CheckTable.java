/**
 * Consistency table: entries 14-17 hold the values of GameView's guard fields (guardKeyInput,
 * guardPointer, guardPaint, guardLifecycle). Entries 0-13 are read by nothing and stay 0.
 */
public final class CheckTable {
	public static int[] values = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 24446, 11049, 13129, 58390 };
}
