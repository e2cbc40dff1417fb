// Stand-in for a SHOUTcast server, used for a live stream's status. It listens on 127.0.0.1 and
// answers GET /7.html from its own live counts; any other path streams the given audio file,
// repeating it until the client disconnects. Start it with:
//   java com.torbevio.dangduthouseremik.ShoutcastServer <port> <audio file> <song title> <max listeners> <bitrate>
package com.torbevio.dangduthouseremik;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class ShoutcastServer {
	private final int port;
	private final File audioFile;
	private final String songTitle;
	private final int maxListeners;
	private final int bitrate;
	private final Set<Socket> sockets = new HashSet<Socket>();
	private final Set<String> clients = new HashSet<String>();
	private int listeners;
	private int peakListeners;
	private ServerSocket serverSocket;
	private Thread acceptThread;
	
	public ShoutcastServer(int port, File audioFile, String songTitle, int maxListeners, int bitrate) {
		this.port = port;
		this.audioFile = audioFile;
		this.songTitle = songTitle;
		this.maxListeners = maxListeners;
		this.bitrate = bitrate;
	}
	
	public static void main(String[] args) throws Exception {
		ShoutcastServer server = new ShoutcastServer(Integer.parseInt(args[0]), new File(args[1]), args[2], Integer.parseInt(args[3]), Integer.parseInt(args[4]));
		server.start();
		System.out.println("SHOUTcast stand-in at http://127.0.0.1:" + server.getPort() + "/");
		server.acceptThread.join();
	}
	
	public void start() throws IOException {
		serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		acceptThread = newThread(new Runnable() {
			@Override public void run() {
				try {
					while(true) {
						final Socket socket = serverSocket.accept();
						synchronized(sockets) {
							sockets.add(socket);
						}
						newThread(new Runnable() {
							@Override public void run() {
								serve(socket);
							}
						});
					}
				}
				catch(IOException e) {
					// closed by stop()
				}
			}
		});
	}
	
	public int getPort() {
		return serverSocket.getLocalPort();
	}
	
	public void stop() throws IOException {
		serverSocket.close();
		synchronized(sockets) {
			for(Socket socket : new ArrayList<Socket>(sockets)) socket.close();
		}
	}
	
	private static Thread newThread(Runnable runnable) {
		Thread thread = new Thread(runnable, "ShoutcastServer");
		thread.setDaemon(true);
		thread.start();
		return thread;
	}
	
	private void serve(Socket socket) {
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
			String request = reader.readLine();
			String header;
			while(((header = reader.readLine()) != null) && (header.length() > 0)) {
			}
			String[] parts = (request != null) ? request.split(" ") : new String[0];
			OutputStream out = socket.getOutputStream();
			if((parts.length < 2) || !"GET".equals(parts[0])) {
				out.write("HTTP/1.0 400 Bad Request\r\n\r\n".getBytes("ISO-8859-1"));
			}
			else if("/7.html".equals(parts[1])) {
				byte[] body = status().getBytes("UTF-8");
				out.write(("HTTP/1.0 200 OK\r\nContent-Type: text/html\r\nContent-Length: " + body.length + "\r\n\r\n").getBytes("ISO-8859-1"));
				out.write(body);
			}
			else {
				stream(socket, out);
			}
			out.flush();
		}
		catch(IOException e) {
			// the client went away
		}
		finally {
			synchronized(sockets) {
				sockets.remove(socket);
			}
			try {
				socket.close();
			}
			catch(IOException e) {
			}
		}
	}
	
	private synchronized String status() {
		return "<html><body>" + listeners + ",1," + peakListeners + "," + maxListeners + "," + clients.size() + "," + bitrate + "," + songTitle + "</body></html>";
	}
	
	private void stream(Socket socket, OutputStream out) throws IOException {
		byte[] data = Files.readAllBytes(audioFile.toPath());
		String contentType = URLConnection.guessContentTypeFromName(audioFile.getName());
		synchronized(this) {
			listeners++;
			peakListeners = Math.max(peakListeners, listeners);
			clients.add(socket.getInetAddress().getHostAddress());
		}
		try {
			// Request headers are ignored and no icy-metaint is sent, so clients get audio without
			// in-stream titles. A real SHOUTcast server adds them when the client asks with
			// Icy-MetaData: 1.
			out.write(("HTTP/1.0 200 OK\r\nContent-Type: " + ((contentType != null) ? contentType : "audio/mpeg")
				+ "\r\nicy-name: " + songTitle + "\r\nicy-br: " + bitrate + "\r\n\r\n").getBytes("UTF-8"));
			while(true) out.write(data);
		}
		finally {
			synchronized(this) {
				listeners--;
			}
		}
	}
}
