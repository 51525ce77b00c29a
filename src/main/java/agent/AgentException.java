package agent;

import multime.MultiME;

/**
 * A failure of the connection or the protocol: code says what failed, detail where.
 */
public class AgentException extends Exception {
	int code;
	int detail;

	static {
		MultiME.classLoaded("agent.AgentException");
	}

	public AgentException(int code, int detail) {
		super(code + "." + detail);
		this.code = code;
		this.detail = detail;
	}

	/**
	 * Drops the connection and tells the user.
	 */
	public static void report(AgentException e) {
		AgentState.disconnect();
		String text;
		switch (e.code) {
		case 121:
			text = "Неверный логин или пароль";
			break;
		case 122:
			text = "Нет подключения";
			break;
		case 123:
			text = "Протокол не поддерживается";
			break;
		case 124:
			text = "Неверный ответ сервера";
			break;
		case 125:
			text = "Неверный адрес сервера";
			break;
		default:
			text = "Ошибка соединения";
		}
		UiCommands.showError("Ошибка", text + " (" + e.getMessage() + ")");
	}

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("agent.AgentException");
	}

	public static void staticSuperCleaningRoutine() {
	}
}
