/*
 * TelnetDevice: a stand-in for the network devices that com.lorsaza.Jutil.telnet logs in to. It is
 * not a device: it gives each vendor's login prompts and answers a few commands with made-up
 * output, so that the telnet code can run and be tested without one.
 *
 *   java stubs/TelnetDevice.java <cisco|zte|alcatel|juniper|netscreen|huawei|plain> [port] [password]
 *
 * It listens on 127.0.0.1, port 23 by default, and takes any user name and password; given a
 * password, the plain login refuses any other and asks again.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class TelnetDevice {
	static final int IAC = 255, SB = 250, SE = 240, WILL = 251, DO = 253, TTYPE = 24, SGA = 3;
	static final String MORE = "<--- More --->";
	static final int PAGE_LINES = 20;

	public static void main(String[] args) throws IOException {
		String vendor = args[0];
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 23;
		String password = args.length > 2 ? args[2] : null;
		try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
			System.out.println("TelnetDevice " + vendor + " listening on 127.0.0.1:" + port);
			while (true) {
				Socket client = server.accept();
				new Thread(() -> {
					try (Socket s = client) {
						new TelnetDevice(vendor, password, s).session();
					} catch (IOException e) {
						// the client went away
					}
				}).start();
			}
		}
	}

	private final String vendor;
	private final String password;
	private final InputStream in;
	private final OutputStream out;

	TelnetDevice(String vendor, String password, Socket s) throws IOException {
		this.vendor = vendor;
		this.password = password;
		this.in = s.getInputStream();
		this.out = s.getOutputStream();
	}

	void session() throws IOException {
		out.write(new byte[] { (byte) IAC, (byte) DO, TTYPE, (byte) IAC, (byte) WILL, SGA });
		String prompt;
		switch (vendor) {
		case "cisco":
		case "zte":
			ask("Username:");
			ask("Password:");
			prompt = vendor.equals("cisco") ? "Router" : "ZXR10";
			while (!ask("\r\n" + prompt + ">").equals("enable")) {
				say("% Unknown command");
			}
			ask("Password:");
			prompt = "\r\n" + prompt + "#";
			break;
		case "alcatel":
			ask("Login:");
			ask("Password:");
			prompt = "\r\nA:NODE#";
			break;
		case "juniper":
			ask("login:");
			ask("Password:");
			prompt = "\r\nuser@router>";
			break;
		case "netscreen":
			ask("login:");
			ask("password:");
			prompt = "\r\nns->";
			break;
		case "huawei":
			ask("Password:");
			say("\r\n<HW>");
			prompt = "\r\n[HW]";
			break;
		default:
			ask("login:");
			while (!ask("Password:").equals(password) && password != null) {
				ask("\r\nLogin incorrect\r\nlogin:");
			}
			prompt = "\r\nhost$ ";
		}
		String cmd = ask(prompt);
		while (true) {
			List<String> lines = answer(cmd.trim());
			while (lines.size() > PAGE_LINES) {
				say("\r\n" + String.join("\r\n", lines.subList(0, PAGE_LINES)) + "\r\n" + MORE);
				// Unlike a device pager that goes on at a single keypress, this stub reads whole
				// lines ending in a newline and goes on only at one containing a space; other
				// lines are read and dropped.
				while (!line().contains(" ")) {
					// at the pager only a space goes on
				}
				lines = lines.subList(PAGE_LINES, lines.size());
			}
			cmd = ask("\r\n" + String.join("\r\n", lines) + prompt);
		}
	}

	private List<String> answer(String cmd) {
		List<String> lines = new ArrayList<>();
		String[] words = cmd.split("\\s+");
		if (cmd.isEmpty()) {
			return lines;
		} else if (words[0].equals("ping")) {
			String ip = "", vrf = "", tos = "0", size = "100", count = "5";
			for (int i = 1; i < words.length; i++) {
				String w = words[i];
				if (i + 1 == words.length) {
					ip = w;
				} else if (w.equals("tos") || w.equals("-tos")) {
					tos = words[++i];
				} else if (w.equals("size") || w.equals("-s")) {
					size = words[++i];
				} else if (w.equals("count") || w.equals("-c")) {
					count = words[++i];
				} else if (w.equals("vrf") || w.equals("-VPN-Instance")) {
					vrf = words[++i];
				}
			}
			lines.add("PING " + ip + (vrf.isEmpty() ? "" : " vrf " + vrf) + ": " + size + " data bytes, tos " + tos);
			for (int i = 1; i <= Integer.parseInt(count); i++) {
				lines.add(size + " bytes from " + ip + ": icmp_seq=" + i + " ttl=64 time=1 ms");
			}
			lines.add("--- " + ip + " ping statistics ---");
			lines.add(count + " packets transmitted, " + count + " packets received, 0 packets lost");
		} else if (cmd.equals("show run") || cmd.equals("show running-config")) {
			lines.add("Building configuration...");
			lines.add("hostname Router");
			for (int i = 1; i <= 24; i++) {
				lines.add("interface FastEthernet0/" + i);
				lines.add(" description port " + i);
			}
			lines.add("end");
		} else if (cmd.equals("show mac-address-table")) {
			lines.add("Vlan    Mac Address       Type        Ports");
			for (int i = 1; i <= 45; i++) {
				lines.add(String.format("  10    0011.2233.44%02x    DYNAMIC     Fa0/%d", i, i));
			}
			lines.add("Total Mac Addresses for this criterion: 45");
		} else if (cmd.equals("show cdp neighbors")) {
			lines.add("Device ID        Local Intrfce     Holdtme    Capability  Platform  Port ID");
			for (int i = 1; i <= 30; i++) {
				lines.add(String.format("switch%-10d Fas 0/%-10d 150        S I         WS-C2960  Gig 0/1", i, i));
			}
			lines.add("Total cdp entries displayed : 30");
		} else if (cmd.equals("get config")) {
			lines.add("set hostname ns");
			lines.add("set interface ethernet1 ip 192.0.2.1/24");
			lines.add("set route 0.0.0.0/0 interface ethernet1 gateway 192.0.2.254");
		} else if (cmd.equals("df -k")) {
			lines.add("Filesystem     1K-blocks    Used Available Use% Mounted on");
			lines.add("/dev/sda1       20511312 8123456  11322184  42% /");
			lines.add("tmpfs            1024000       0   1024000   0% /dev/shm");
		} else {
			lines.add("% Unknown command: " + words[0]);
		}
		return lines;
	}

	private void say(String text) throws IOException {
		out.write(text.getBytes(StandardCharsets.US_ASCII));
		out.flush();
	}

	private String ask(String prompt) throws IOException {
		say(prompt);
		return line();
	}

	// one line from the client, its telnet option talk left out
	private String line() throws IOException {
		StringBuilder sb = new StringBuilder();
		while (true) {
			int b = in.read();
			if (b < 0) {
				throw new IOException("closed");
			} else if (b == IAC) {
				int cmd = in.read();
				if (cmd == SB) {
					while (in.read() != IAC || in.read() != SE) {
						// skip the subnegotiation
					}
				} else if (cmd >= WILL) {
					in.read();
				}
			} else if (b == '\n') {
				return sb.toString();
			} else if (b != '\r') {
				sb.append((char) b);
			}
		}
	}
}
