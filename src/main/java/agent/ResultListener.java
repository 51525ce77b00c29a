package agent;

/**
 * Gets the answer of a dialog: which menu, the result (ChoiceDialog.RESULT_OK or
 * ChoiceDialog.RESULT_CANCEL), the index picked and the text given, where the dialog has them.
 */
public interface ResultListener {
	void onResult(int menuId, int result, int index, String text);
}
