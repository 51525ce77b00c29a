/*
 * Receives contact-search results from a binary packet and pages through them one contact at a
 * time on a command canvas; also builds the search form and turns its entries into a search packet
 * sent over the agent socket. loadResults fills the shared static columns and rows, and showResult
 * renders the row at the static index. commandAction serves both screens, telling them apart by
 * comparing the displayable with the static resultScreen and searchForm. Every piece of state is
 * static, so one search and one result list exist at a time; staticSuperCleaningRoutine releases
 * it and staticClinitSuperClone restores the starting values.
 */
package agent;

import java.io.IOException;
import java.io.Reader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextField;

import multime.MultiME;

public class ContactSearch implements CommandListener, ItemStateListener {
	 static {
		 MultiME.classLoaded("agent.r");
	 }

	 // Вывод результатов
	 static CommandCanvas resultScreen = null;
	 /**
	  * Used as the dialog title for every error this class shows.
	  */
	 private final static String errorTitle = "Ошибка поиска";
	 private static String[] columns = null; // Имена полей результата
	 /**
	  * Each element is a String[] with one value per entry of columns, in the same order.
	  */
	 private static Vector rows = null; // Значения полей контакта
	 private static String[] currentRow = null; // Отображаемый элемент
	 private static Form searchForm = null; // Форма для ввода данных
	 /**
	  * Shared by showResult and the PREV/NEXT commands; it stays between 0 and rows.size() - 1
	  * because both commands check their bounds before changing it.
	  */
	 private static int index = 0; // Номер отображаемого результата
	 /**
	  * Set by showResult from the Username and Domain columns; the avatar command splits it again
	  * at '@'.
	  */
	 private static String email; // Адрес текущего контакта
	 private static Command avatarCommand = new Command("Образ",
			 Command.SCREEN, 2);

	 /**
	  * Найти индекс поля по его имени
	  * @param name Имя поля
	  * @return Индекс поля или -1
	  */
	 public static int columnIndex(String name) {
		 // Linear search with exact, case-sensitive matching; columns must already be set by
		 // loadResults, and the first of any duplicate names wins.
		 for (int i = 0; i < columns.length; i++)
			 if (columns[i].compareTo(name) == 0)
				 return i;
		 return -1;
	 }

	 /**
	  * Включить данные результата
	  * @param buff Пакет поиска
	  */
	 public static void loadResults(byte[] buff) {
		 String errorText = null;
		 // The shown contact resets to the first one even when the packet only carries an error
		 // status.
		 index = 0;
		 // Сообщение об ошибке
		 switch (BinaryReader.readInt(buff, 0)) {
		 // Status codes 0, 2 and 3 end here with a dialog; any other status goes on to parse the
		 // data.
		 case 0: // Элементов не найдено
			 errorText = "Ничего не найдено.";
			 break;
		 case 2: // Ошибка базы данных
			 errorText = "Ошибка базы данных";
			 break;
		 case 3: // Повторный запрос
			 errorText = "Слишком много запросов, поиск временно прекращен";
			 break;
		 }
		 // Вывод информационного сообщения
		 if (errorText != null) {
			 UiCommands.showError(errorTitle, errorText);
			 return;
		 }
		 // Разбор данных об элементах
		 int index = 0;
		 // 1. Число столбцов
		 int count = BinaryReader.readInt(buff, 4);
		 columns = new String[count];
		 rows = new Vector();
		 // Column names start at byte 16; the count is read from byte 4, and bytes 8 to 15 are not
		 // read here.
		 index = 16;
		 int length;
		 // 2. Имена столбцов
		 for (int i = 0; i < count; i++) {
			 length = BinaryReader.readInt(buff, index);
			 columns[i] = BinaryReader.readString(buff, index + 4, length);
			 // Each string is a 4-byte length followed by its bytes. With two names "A" and "BC":
			 // the first length sits at 16 and its text at 20, so index becomes 21; the second
			 // length sits at 21 and its text at 25, so index becomes 27.
			 index += 4 + length;
		 }
		 // 3. Чтение данных
		 String[] row;
		 // Rows run to the end of the buffer, and each row reads exactly count strings, so the row
		 // data has to end on a row boundary.
		 while (index < buff.length) {
			 row = new String[count];
			 for (int i = 0; i < count; i++) {
				 length = BinaryReader.readInt(buff, index);
				 row[i] = BinaryReader.readString(buff, index + 4, length);
				 index += 4 + length;
			 }
			 rows.addElement(row);
		 }
		 // Вывод на экран
		 showResult();
	 }

	 /**
	  * Отобразить текущий результат
	  */
	 public static void showResult() {
		 // Новая форма для вывода
		 resultScreen = new CommandCanvas("Поиск " + (index + 1) + " из " +
				 rows.size(), false);
		 // The new canvas replaces the old one in resultScreen, so commandAction recognises only
		 // the latest page.
		 resultScreen.setCommandListener(new ContactSearch());
		 resultScreen.setMode(CommandCanvas.FIELDS_MODE);
		 resultScreen.setScrollable(false);
		 // Команды
		 resultScreen.setLeftCommand(UiCommands.BACK);
		 resultScreen.addCommand(avatarCommand);
		 // Табличный вывод
		 try {
			 // If a column is missing (columnIndex gives -1) or Sex is not a number, the exception
			 // skips every field after that point, but the canvas is still shown with the fields
			 // added so far.
			 currentRow = (String[]) rows.elementAt(index);
			 // Группы
			 int idx = columnIndex("Nickname");
			 resultScreen.addField("Ник: ", currentRow[idx], 0);
			 idx = columnIndex("Username");
			 email = currentRow[idx];
			 idx = columnIndex("Domain");
			 email += '@' + currentRow[idx];
			 resultScreen.addField("Адрес: ", email, 1);
			 Contact contact = ContactManager.findContact(email);
			 // The add command appears only when the address is not in the contact list or matches
			 // a system contact.
			 if ((contact == null) ||
					 (contact.kind == ContactManager.KIND_SYSTEM))
				 resultScreen.addCommand(UiCommands.ADD_CONTACT);
			 idx = columnIndex("FirstName");
			 resultScreen.addField("Имя: ", currentRow[idx], 2);
			 idx = columnIndex("LastName");
			 resultScreen.addField("Фамилия: ", currentRow[idx], 3);
			 idx = columnIndex("Birthday");
			 resultScreen.addField("День рождения: ", currentRow[idx], 4);
			 idx = columnIndex("Sex");
			 resultScreen.addField("Пол: ",
					 Integer.parseInt(currentRow[idx]) == 2 ? "Ж" : "М", 5);
			 idx = columnIndex("Phone");
			 resultScreen.addField("Телефоны: ", currentRow[idx], 6);
			 idx = columnIndex("Location");
			 resultScreen.addField("Положение: ", currentRow[idx], 7);
		 } catch (Exception e) { }
		 // Вывод
		 resultScreen.show();
	 }

	 private static String[] sexNames = { "Любой", "Мужской", "Женский" };
	 private static String[] zodiacNames = {
		 	"Любой",
		 	"Овен",
		 	"Козерог",
		 	"Телец",
		 	"Близнецы",
		 	"Рак",
		 	"Лев",
		 	"Дева",
		 	"Весы",
		 	"Скорпион",
		 	"Стрелец",
		 	"Водолей",
		 	"Рыбы" };

	 /**
	  * Reads one line character by character and drops NUL and carriage-return characters; it
	  * returns null only when the reader is already at its end.
	  */
	 private static String readLine(Reader reader) throws IOException {
		 int c = reader.read();
		 if (c < 0)
			 return null;
		 StringBuffer sb = new StringBuffer();
		 while (c != '\n') {
			 if (c < 0)
				 break;
			 if ((c != 0) && (c != '\r'))
				 sb.append((char) c);
			 c = reader.read();
		 }
		 return sb.toString();
	 }

	 private static Hashtable countries = null;
	 private static Hashtable regions = null;

	 private static Hashtable loadTable(String fileName) {
		 // Таблицы из ресурсов не загружаются
		 return null;
	 }

	 static {
		 countries = loadTable("/res/country.dat");
	 }

	 private static ChoiceGroup countryChoice;
	 private static ChoiceGroup regionChoice;
	 private static TextField cityField;
	 /**
	  * Отображение формы поиска контактов
	  */
	 public static void buildSearchForm() {
		 // Новая форма для ввода
		 searchForm = new Form("Поиск контактов");
		 // The trailing numbers are the form indices that commandAction reads back through
		 // searchForm.get, so inserting or reordering items means updating those indices too.
		 searchForm.append(new TextField("e-mail", null, 50, TextField.EMAILADDR)); // 0
		 searchForm.append(new TextField("Ник", null, 50, TextField.ANY)); // 1
		 searchForm.append(new TextField("Имя", null, 20, TextField.ANY)); // 2
		 searchForm.append(new TextField("Фамилия", null, 30, TextField.ANY)); // 3
		 searchForm.append(new ChoiceGroup("Пол", Choice.EXCLUSIVE, sexNames,
				 null)); // 4
		 searchForm.append(new TextField("Мин. возраст", null, 3,
				 TextField.NUMERIC)); // 5
		 searchForm.append(new TextField("Макс. возраст", null, 3,
				 TextField.NUMERIC)); // 6
		 searchForm.append(new ChoiceGroup("*Зодиак", Choice.EXCLUSIVE,
				 zodiacNames, null)); // 7
		 searchForm.append(new TextField("*Месяц рождения", null, 2,
				 TextField.NUMERIC)); // 8
		 searchForm.append(new TextField("*День рождения", null, 2,
				 TextField.NUMERIC)); // 9
		 // Выбор страны
		 countryChoice = new ChoiceGroup("Страна", Choice.EXCLUSIVE);
		 // Position 0 is the "-=-" placeholder, and the handlers treat a selected index of 0 as no
		 // choice.
		 countryChoice.append("-=-", null);
		 if (countries != null) {
			 Enumeration en = countries.keys();
			 while (en.hasMoreElements())
				 countryChoice.append((String) en.nextElement(), null);
		 }
		 searchForm.append(countryChoice); // 10
		 regionChoice = new ChoiceGroup("Регион", Choice.EXCLUSIVE);
		 regionChoice.append("-=-", null);
		 searchForm.append(regionChoice); // 11
		 // Только онлайн
		 ChoiceGroup cg = new ChoiceGroup("", Choice.MULTIPLE);
		 cg.append("Только онлайн", null);
		 searchForm.append(cg); // 12

		 ContactSearch recv = new ContactSearch();
		 searchForm.setCommandListener(recv);
		 searchForm.setItemStateListener(recv);
		 // Команды
		 searchForm.addCommand(UiCommands.BACK);
		 searchForm.addCommand(UiCommands.SEARCH);
		 // Вывод
		 JAgent.display.setCurrent(searchForm);
	 }

	public void itemStateChanged(Item item) {
		if (item == countryChoice) {
			// Changing the country rebuilds the region list, so a region chosen earlier is
			// dropped.
			int idx = countryChoice.getSelectedIndex();
			regionChoice.deleteAll();
			regionChoice.append("-=-", null);
			if (idx > 0) {
				// The file name comes from the value the countries table stores under the selected
				// country name.
				regions = loadTable("/res/" +
						countries.get(countryChoice.getString(idx)) +
						".dat");
				if (regions != null) {
					Enumeration en = regions.keys();
					while (en.hasMoreElements())
						regionChoice.append((String) en.nextElement(), null);
				}
			}

			return;
		}

		boolean isCityFilled;
		if (item == cityField) {
			isCityFilled = ((cityField.getString().length() > 0) ? true : false);
			int count = searchForm.size();
			for (int i = 1; i < count; i++) {

			}
		}
    }

    /**
     * Обработка команд для формы поиска контактов
     */
    public void commandAction(Command command, Displayable displayable) {
        // Preview
        if (MultiME.previewCommandAction(this, command, displayable)) return;
        if (displayable == resultScreen) { // Результат поиска
            if (command == UiCommands.BACK) { // Возврат к спискам
                // Releases the parsed results; PREV and NEXT are handled only while resultScreen
                // is the displayed canvas, so they never run after this.
                columns = null;
                rows = null;
                UiCommands.closeScreen(false);
                resultScreen = null;
            } else if (command == UiCommands.ADD_CONTACT) {
            	ContactManager.showAddContactForm(
            			currentRow[columnIndex("Username")] + '@' +
            			currentRow[columnIndex("Domain")],
            			currentRow[columnIndex("Nickname")]);
            } else if (command == CommandCanvas.PREV) {
            	// Both paging commands rebuild the whole canvas through showResult rather than
            	// updating it in place.
            	if (index > 0) { index--; showResult(); }
            } else if (command == CommandCanvas.NEXT) {
            	if (index != rows.size() - 1) { index++; showResult(); }
            } else if (command == avatarCommand) {
            	int pos = email.indexOf('@');
            	final String userName = email.substring(0, pos);
            	final String domainName = email.substring(pos + 1,
            			email.indexOf('.', pos));
				// Открыть образ в новой форме
            	new AvatarView("Образ " + userName,
            			"http://avt.foto.mail.ru/" + domainName + "/" + userName + "/_mrimavatar",
            			resultScreen);
            }
        } else if (displayable == searchForm) { // Поиск контактов
            if (command == UiCommands.BACK) { // Возврат к спискам
                UiCommands.closeForm();
                searchForm = null;
            } else { // Сформировать запрос
                // Поиск по e-mail
                String email = ((TextField) searchForm.get(0)).getString();
                // A non-empty e-mail takes priority, and every other field of the form is ignored.
                if (email.length() > 0) {
                    searchByEmail(email);
                    return;
                }
                try {
                    // Each array index is the field code sent to the server: nick 2, first name 3,
                    // last name 4, sex 5, minimum age 7, maximum age 8, online only 9, region 11,
                    // country 15.
                    String[] values = new String[16]; // Данные для поиска
                    // Ник
                    values[2] = ((TextField) searchForm.get(1)).getString();
                    // Имя
                    values[3] = ((TextField) searchForm.get(2)).getString();
                    // Фамилия
                    values[4] = ((TextField) searchForm.get(3)).getString();
                    // Пол
                    int v = ((ChoiceGroup) searchForm.get(4)).getSelectedIndex();
                    // The sex choice index doubles as the sent value: 1 for male, 2 for female,
                    // and nothing for "any".
                    if (v > 0) values[5] = String.valueOf(v);
                    // Минимальный возраст
                    // Максимальный возраст
                    values[7] = ((TextField) searchForm.get(5)).getString();
                    values[8] = ((TextField) searchForm.get(6)).getString();
                    // Страна
                    v = countryChoice.getSelectedIndex();
                    if (v > 0) {
                    	MultiME.out.println(countryChoice.getString(v));
                    	values[15] = (String) countries.get(countryChoice.getString(v));
                    }
                    // Регион
                    v = regionChoice.getSelectedIndex();
                    if (v > 0) {
                    	MultiME.out.println(regionChoice.getString(v));
                    	values[11] = (String) regions.get(regionChoice.getString(v));
                    }
                    // Только онлайн
                    boolean res[] = new boolean[1];
                    ((ChoiceGroup) searchForm.get(12)).getSelectedFlags(res);
                    // Only the online flag is set here; the other form items are read by their
                    // position in the form.
                    if (res[0]) values[9] = "1";
                    // Поиск по полям
                    searchByFields(values);
                } catch(Exception e) {
                	// Any failure while gathering values closes the form instead of sending a
                	// partial request.
                	e.printStackTrace();
                	UiCommands.closeForm();
                }
            }
        }
    }

	/**
	 * Поиск по адресу e-mail
	 * @param email Искомый адрес
	 */
	public static void searchByEmail(String email) {
		// Нет подключения
		if (AgentState.online == 0) return;
		// Создание пакета с данными
		Packet packet = new Packet(4137);
		// Разделение адреса
		String username, domain;
		// Without an '@' the search stops with an error dialog; with one, the domain is everything
		// after the first '@'.
		int pos = email.indexOf('@');
		if (pos < 0) {
			UiCommands.showError(errorTitle, "Неверный адрес");
			return;
		}
		username = email.substring(0, pos);
		domain = email.substring(pos + 1);
		// Данные для поиска
		packet.data = new byte[16 + username.length() + domain.length()];
		// 1. Код поля Username
		BinaryReader.writeInt(packet.data, 0, 0);
		// 2. Позиция значения поля
		int index = 4;
		// 3. Значение поля Username
		index += 4 + BinaryReader.writeString(packet.data, index, username);
		// 4. Код и значение поля Domain
		BinaryReader.writeInt(packet.data, index, 1);
		// The buffer reserves 16 bytes on top of the two string lengths, with the Username field
		// code 0 at offset 0 and the Domain field code 1 written after the username.
		BinaryReader.writeString(packet.data, index + 4, domain);
		// Отправка пакета
		AgentState.socket.send(packet);
	}

	/**
	 * Поиск по набору полей
	 * @param values Значения для соответствующих полей
	 */
	public static void searchByFields(String[] values) {
		// Нет подключения
		if (AgentState.online == 0) return;
		// Создание пакета с данными
		Packet packet = new Packet(4137);
		// First pass: counts the non-empty fields and adds up their lengths to size the buffer.
		int count = 0; // Счетчик непустых полей
		int size = 0; // Длина полей
		int i;
		// Сборка данных
		for (i = 0; i < values.length; i++)
			if ((values[i] != null) && (values[i].length() > 0)) {
				count++;
				size += values[i].length();
			}
		// Данные для поиска
		packet.data = new byte[8 * count + size];
		// Second pass: each field takes 8 bytes plus its text. With only nick "Bob" (code 2) and
		// online "1" (code 9), the buffer is 8*2 + 4 = 20 bytes, and code 2 is written at offset
		// 0.
		BinaryReader.writeInt(packet.data, 0, 0);
		// Текущая позиция в пакете
		count = 0;
		// Поля поиска: код поля и значение
		for (i = 0; i < values.length; i++)
			if ((values[i] != null) && (values[i].length() > 0)) {
				// The field code is the array index, so the order of the values array fixes the
				// order of the fields in the packet.
				BinaryReader.writeInt(packet.data, count, i);
				count += 8 + BinaryReader
						.writeString(packet.data, count + 4, values[i]);
			}
		// Отправка пакета
		AgentState.socket.send(packet);
	}

	/**
	 * Brings every static back to the value its declaration or static block gives, including a
	 * fresh avatar command and a reload of the countries table.
	 */
	public static void staticClinitSuperClone() {
		MultiME.classLoaded("agent.r");
		resultScreen = null;
		columns = null;
		rows = null;
		currentRow = null;
		searchForm = null;
		index = 0;
		avatarCommand = new Command("Образ", Command.SCREEN, 2);
		sexNames = new String[] { "Любой", "Мужской", "Женский" };
		zodiacNames = new String[] { "Любой", "Овен", "Козерог", "Телец",
				"Близнецы", "Рак", "Лев", "Дева", "Весы", "Скорпион",
				"Стрелец", "Водолей", "Рыбы" };
		countries = null;
		regions = null;
		countries = loadTable("/res/country.dat");
	}

	/**
	 * Drops every static reference, the avatar command and the form items included; a later
	 * showResult or buildSearchForm relies on staticClinitSuperClone running first to rebuild
	 * them.
	 */
	public static void staticSuperCleaningRoutine() {
		resultScreen = null;
		columns = null;
		rows = null;
		currentRow = null;
		searchForm = null;
		index = 0;
		email = null;
		avatarCommand = null;
		countries = null;
		regions = null;
		countryChoice = null;
		regionChoice = null;
		cityField = null;
	}
}
