package agent;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

import multime.MultiME;

public class AgentSocket implements Runnable {
    private SocketConnection socket; // Сокет соединения с агентом
    protected volatile boolean closed; // Признак сброса соединения
    protected volatile Thread thread; // Текущий поток сокета
    private String host; // Адрес для подключения
    private InputStream input; // Входящий поток
    private OutputStream output; // Исходящий поток

    static {
        MultiME.classLoaded("agent.p");
    }

    /**
     * Запуск подключения
     * @param host Адрес для подключения
     */
    public synchronized void connect(String host) {
        // Выставление текущего экрана
        JAgent.display.setCurrent(Display.getCurrent());
        this.host = host;
        // Запуск потока соединения
        thread = new Thread(this);
        thread.start();
    }

    /**
     * Закрытие сокета
     */
    public synchronized void close() {
        closed = true;
        // Закрытие потоков ввода - вывода
        try {
            input.close();
        } catch (Exception e) {
        } finally {
            input = null;
        }
        try {
            output.close();
        } catch (Exception e) {
        } finally {
            output = null;
        }
        // Закрытие сокета
        try {
            socket.close( );
        } catch (Exception e) {
        } finally {
            socket = null;
        }
        // Уступить процессор другим потокам
        Thread.yield();
    }

    /**
     * Отправка сообщения агенту
     * @param packet Пакет отправляемого сообщения
     */
    public void send(Packet packet) {
        // Отправка, если есть оба потока; close может обнулить поле из другого потока
        OutputStream out = output;
        if (out != null && input != null) {
            synchronized (out) {
                try {
                    // Назначение следующего идентификатора
                    packet.id = AgentState.nextId();
                    // Запись сообщения
                    out.write(packet.toBytes());
                    out.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                    AgentException.report(new AgentException(120,
                            1));
                }
            }
        } else {
            // Сейчас нет подключения
            AgentException.report(new AgentException(122,
                    1));
        }
    }

    /**
     * Получение локального порта сокета
     * @return Локальный порт
     */
    public int getLocalPort() {
        try {
            return socket.getLocalPort();
        } catch (IOException e) {
            return 0;
        }
    }

    /**
     * Получение локального адреса сокета
     * @return Локальный адрес
     */
    public byte[] getLocalAddress() {
        try {
            return BinaryReader.addressBytes(socket.getLocalAddress());
        } catch (IOException e) {
            byte[] buff = new byte[4];
            return buff;
        }
    }

    /**
     * Обработка соединения в отдельном потоке
     */
    public void run() {
        try {
            // Открыть соединение с сервером
            socket = (SocketConnection) Connector.open("socket://" + host,
                    Connector.READ_WRITE);
            // Входящий и исходящий поток
            input = socket.openInputStream();
            output = socket.openOutputStream();
            closed = false;
        } catch (ConnectionNotFoundException e) {
            // Не найден протокол
            AgentException.report(new AgentException(123,
                    0));
            return;
        } catch (IllegalArgumentException e) {
            // Неверный адрес сервера
            AgentException.report(new AgentException(125,
                    0));
            return;
        } catch (IOException e) {
            // Не получилось
            AgentException.report(new AgentException(120,
                    0));
            return;
        }
        // Отправка начального пакета
        if (AgentState.loginMode == 2) {
            Packet packet = new Packet(4097);
            packet.data = new byte[0];
            send(packet);
            Display.showCode(20);
        }
        // Буфер для заголовка пакета
        byte[] buff = new byte[Packet.HEADER_SIZE];
        try {
            while (!closed) {
                while (input.available() == 0) Thread.sleep(250);
                // Поток уже закрыт
                if (input == null) return;
                // Строковый режим
                if (AgentState.loginMode == 1) {
                    // Чтение до первого пробела или управляющего символа
                    int c = '!';
                    // Текущая позиция
                    int pos = 0;
                    while (input.available() > 0 || c > ' ') {
                        c = input.read();
                        if (c == -1 || c <= ' ') break;
                        // Строка длиннее буфера - неверный ответ сервера
                        if (pos == buff.length) throw new AgentException(124, 2);
                        buff[pos] = (byte) (c & 0xFF);
                        pos++;
                    }
                    // Преобразовать в строку
                    String s = new String(buff, 0, pos);
                    // Вывод полученной строки
                    Display.showText(s);
                    Display.showCode(10);
                    // Обработка сообщения
                    AgentState.handleLine(s);
                    // Завершение потока
                    return;
                }
                // Чтение заголовка пакета
                int pos = 0; // Текущая позиция
                int count; // Число прочитанных байт
                while ((count = input.read(buff, pos,
                        buff.length - pos)) != -1) {
                    pos += count;
                    if (pos >= buff.length) break; // Заголовок прочитан
                }
                // Конец потока
                if (count == -1) return;
                // 1. Стартовая сигнатура
                if (BinaryReader.readInt(buff, 0) != Packet.SIGNATURE)
                    throw new AgentException(124, 0);
                // 2. Версия
                int ver = BinaryReader.readInt(buff, 4);
                if (ver < Packet.VERSION)
                    throw new AgentException(124, 1);
                // 3. Идентификатор пакета
                Packet packet = new Packet();
                packet.id = BinaryReader.readInt(buff, 8);
                // 4. Код текущего пакета
                packet.type = BinaryReader.readInt(buff, 12);
                // 5. Длина пакета
                int size = BinaryReader.readInt(buff, 16);
                if (size < 0)
                    throw new AgentException(124, 0);
                // 6. Тело пакета
                packet.data = new byte[size];
                // Чтение тела пакета
                pos = 0; // Текущая позиция
                while ((count = input.read(packet.data, pos, size - pos)) != -1) {
                    pos += count;
                    if (pos >= size) break; // Тело прочитано
                }
                // Конец потока
                if (count == -1) return;
                // Получение сообщения
                AgentState.receive(packet);
            }
        } catch (NullPointerException e) {
            // Потоки уже закрыты
            if (!closed)
                AgentException.report(new AgentException(120, 3));
            closed = false;
        } catch (InterruptedException e) {
            // Аварийно прерван
        } catch (AgentException e) {
            // Обнаружена ошибка
            AgentException.report(e);
        } catch (IOException e) {
            // Ошибка ввода-вывода
            if (!closed)
                AgentException.report(new AgentException(120, 2));
        }
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("agent.p");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
