package agent;

/**
 * Gets the answer of a dialog: which menu, the result (c.RESULT_OK or c.RESULT_CANCEL), the index
 * picked and the text given, where the dialog has them.
 */
public interface ResultListener {
	void onResult(int menuId, int result, int index, String text);
}
