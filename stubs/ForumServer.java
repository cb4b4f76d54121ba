// Stands in for the forum's web server and its Forum.pl script: it serves the files of a
// folder (the images under the applet's code base) and answers the script's actions, each
// forum's messages kept in memory. Start it with
//   java stubs/ForumServer.java [port] [folder] [password]
// (defaults 8080, src/main/resources, no password: then nothing may be updated or deleted).
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class ForumServer implements HttpHandler {

	// Values are kept as the bytes the client sent, as a CGI script passes them on
	private static final Charset BYTES = StandardCharsets.ISO_8859_1;

	// One message; parent is -1 for a thread
	static class Message {
		int id;
		int parent;
		int type;
		String date, title, person, email, url, msg;
	}

	// One forum: its messages oldest first, so that a parent precedes its replies
	static class Board {
		Map<Integer, Message> messages = new LinkedHashMap<>();
		int next = 1;
	}

	private final Map<String, Board> boards = new HashMap<>();

	private final Path folder;

	private final String password;

	public static void main(String[] args) throws IOException {
		start(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
			args.length > 1 ? args[1] : "src/main/resources",
			args.length > 2 ? args[2] : null);
	}

	// Listens on this machine only; port 0 takes a free one
	public static HttpServer start(int port, String folder, String password) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", new ForumServer(Paths.get(folder), password));
		server.start();
		System.out.println("ForumServer on http://localhost:" + server.getAddress().getPort() + "/");
		return server;
	}

	ForumServer(Path folder, String password) {
		this.folder = folder;
		this.password = password;
	}

	public void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		if (!path.equals("/Forum.pl")) {
			Path file = folder.resolve(path.substring(1));
			if (!Files.isRegularFile(file)) {
				answer(ex, 404, "not found");
				return;
			}
			String type = URLConnection.guessContentTypeFromName(path);
			if (type != null) ex.getResponseHeaders().set("Content-Type", type);
			answer(ex, 200, Files.readAllBytes(file));
			return;
		}
		String query = ex.getRequestMethod().equals("POST")
			? new String(ex.getRequestBody().readAllBytes(), BYTES) : ex.getRequestURI().getRawQuery();
		Map<String, String> form = new HashMap<>();
		if (query != null) {
			for (String pair : query.split("&")) {
				int pos = pair.indexOf('=');
				if (pos > 0) form.put(pair.substring(0, pos), URLDecoder.decode(pair.substring(pos + 1), BYTES));
			}
		}
		try {
			action(ex, form);
		} catch (NumberFormatException e) {
			answer(ex, 400, "bad number (" + e.getMessage() + ")");
		}
	}

	private void action(HttpExchange ex, Map<String, String> form) throws IOException {
		Board board = boards.computeIfAbsent(field(form, "NAME"), k -> new Board());
		String action = field(form, "ACTION");
		Message m = board.messages.get(Integer.valueOf(form.getOrDefault("ID", "0")));
		boolean admin = action.equals("UPDATEMSG") || action.equals("DELETEMSG");
		if (admin && (password == null || !password.equals(form.get("PWD")))) {
			answer(ex, 403, "wrong password");
			return;
		}
		if (admin && m == null) {
			answer(ex, 404, "no message " + form.get("ID"));
			return;
		}
		StringBuilder out = new StringBuilder();
		switch (action) {
		case "GETTREE":
			out.append("--begin tree--\n");
			for (Message t : board.messages.values()) {
				out.append(t.id + "|" + t.parent + "|" + t.type + "|" + encode(t.title) + "|" + encode(t.person)
					+ "|" + encode(t.email) + "|" + encode(t.url) + "|" + encode(t.date) + "|\n");
			}
			break;
		case "GETMSG":
			out.append("--begin message--\n");
			out.append(m == null ? "=no message " + form.get("ID") : ":" + encode(m.msg)).append("\n");
			break;
		case "PUTMSG":
			int parent = Integer.parseInt(form.getOrDefault("PARENT", "-1"));
			if (parent != -1 && !board.messages.containsKey(parent)) {
				answer(ex, 404, "no message " + parent);
				return;
			}
			m = new Message();
			m.id = board.next++;
			m.parent = parent;
			m.date = field(form, "DATE");
			fill(m, form);
			board.messages.put(m.id, m);
			// the oldest threads go, each with all its replies, until the forum fits
			int max = Integer.parseInt(form.getOrDefault("MAXENTRIES", "0"));
			while (max > 0 && board.messages.size() > max) {
				for (Message t : board.messages.values()) {
					if (t.parent == -1) {
						remove(board, t, true);
						break;
					}
				}
			}
			out.append(m.id);
			break;
		case "UPDATEMSG":
			fill(m, form);
			out.append(m.id);
			break;
		case "DELETEMSG":
			remove(board, m, field(form, "DELTREE").equals("1"));
			out.append(m.id);
			break;
		default:
			answer(ex, 400, "unknown action " + action);
			return;
		}
		answer(ex, 200, out.toString());
	}

	private static void fill(Message m, Map<String, String> form) {
		m.type = Integer.parseInt(form.getOrDefault("TYPE", "1"));
		m.title = field(form, "TITLE");
		m.person = field(form, "PERSON");
		m.email = field(form, "EMAIL");
		m.url = field(form, "URL");
		m.msg = field(form, "MSG");
	}

	// Removes a message with all its replies, or alone: then its direct replies move up to its parent
	private static void remove(Board board, Message m, boolean tree) {
		board.messages.remove(m.id);
		for (Message r : new ArrayList<>(board.messages.values())) {
			if (r.parent == m.id) {
				if (tree) {
					remove(board, r, true);
				} else {
					r.parent = m.parent;
				}
			}
		}
	}

	private static String field(Map<String, String> form, String key) {
		return form.getOrDefault(key, "");
	}

	private static String encode(String s) {
		return URLEncoder.encode(s, BYTES);
	}

	private static void answer(HttpExchange ex, int status, String text) throws IOException {
		ex.getResponseHeaders().set("Content-Type", "text/plain; charset=ISO-8859-1");
		answer(ex, status, text.getBytes(BYTES));
	}

	private static void answer(HttpExchange ex, int status, byte[] body) throws IOException {
		ex.sendResponseHeaders(status, body.length);
		OutputStream os = ex.getResponseBody();
		os.write(body);
		os.close();
	}
}
