package standin;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The dashcam's RTSP server, for the device stand-in: serves the recordings of a storage folder
 * on 127.0.0.1. Path {@code live} streams the newest {@code record/*.avi} over and over; any other
 * path names a file relative to the storage folder (404 when there is none). The {@code ffmpeg}
 * and {@code ffprobe} tools do the media work: ffmpeg sends the file's H.264 video and AAC audio
 * as RTP to local UDP ports, and each packet is relayed to the client interleaved on the RTSP
 * connection (RTP/AVP/TCP), until the client tears down or disconnects.
 */
public final class RtspServer implements AutoCloseable {
    private static final Pattern TRACK = Pattern.compile("/trackID=(\\d+)$");
    private static final Pattern INTERLEAVED = Pattern.compile("interleaved=(\\d+)");

    private final File storage;
    private final int port;
    private final Set<Session> sessions = ConcurrentHashMap.newKeySet();
    private ServerSocket server;

    public RtspServer(File storage, int port) {
        this.storage = storage;
        this.port = port;
    }

    /** Listens on 127.0.0.1 at the port (0: any free one, see {@link #port()}). */
    public synchronized void start() throws IOException {
        if (server != null) return;
        ServerSocket s = new ServerSocket();
        s.setReuseAddress(true);
        s.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        server = s;
        daemon(() -> {
            while (!s.isClosed()) {
                try {
                    Session session = new Session(s.accept());
                    sessions.add(session);
                    daemon(session::run);
                } catch (IOException e) {
                    return;
                }
            }
        });
    }

    public synchronized int port() {
        return server != null ? server.getLocalPort() : port;
    }

    /** Frees the port and ends every session with its ffmpeg. */
    @Override
    public void close() {
        synchronized (this) {
            if (server != null) try { server.close(); } catch (IOException ignored) { }
            server = null;
        }
        for (Session s : sessions) s.close();
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r, "rtsp-server");
        t.setDaemon(true);
        t.start();
    }

    /** The path of a request URL without slashes around it and without the track. */
    private static String path(String url) {
        try {
            String path = URI.create(url).getPath();
            return path == null ? "" : TRACK.matcher(path).replaceFirst("").replaceAll("^/+|/+$", "");
        } catch (IllegalArgumentException e) {
            return "";
        }
    }

    /** The file a path names, or null. */
    private File resolve(String path) throws IOException {
        if (path.isEmpty()) return null;
        if (path.equals("live")) {
            File[] all = new File(storage, "record").listFiles((d, n) -> n.endsWith(".avi"));
            if (all == null || all.length == 0) return null;
            Arrays.sort(all); // names are dates: YYYY_MM_DD_hh_mm_ss.avi
            return all[all.length - 1];
        }
        File f = new File(storage, path).getCanonicalFile();
        return f.isFile() && f.getPath().startsWith(storage.getCanonicalPath() + File.separator) ? f : null;
    }

    /** What a command prints, or null when it fails. */
    private static String output(List<String> command) throws IOException, InterruptedException {
        Process p = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        byte[] out = p.getInputStream().readAllBytes();
        if (p.waitFor(20, TimeUnit.SECONDS) && p.exitValue() == 0) return new String(out, StandardCharsets.UTF_8);
        p.destroyForcibly();
        return null;
    }

    private final class Session {
        private final Socket socket;
        private final OutputStream out;
        private final String id = Long.toHexString(System.nanoTime());
        private File file;
        private boolean live;
        private final List<String> tracks = new ArrayList<>();           // ffmpeg stream specifiers
        private final Map<Integer, Integer> channels = new TreeMap<>();  // track -> RTP channel
        private final List<DatagramSocket> udp = new ArrayList<>();
        private Process ffmpeg;

        Session(Socket socket) throws IOException {
            this.socket = socket;
            this.out = socket.getOutputStream();
        }

        void run() {
            try (socket) {
                InputStream in = new BufferedInputStream(socket.getInputStream());
                for (int b; (b = in.read()) >= 0; ) {
                    if (b == '$') { // the client's interleaved RTCP: skip it
                        byte[] h = in.readNBytes(3);
                        if (h.length < 3) break;
                        in.skipNBytes(((h[1] & 255) << 8) | (h[2] & 255));
                        continue;
                    }
                    String[] request = ((char) b + line(in)).split(" ");
                    Map<String, String> headers = new HashMap<>();
                    for (String l; !(l = line(in)).isEmpty(); ) {
                        int colon = l.indexOf(':');
                        if (colon > 0) headers.put(l.substring(0, colon).trim().toLowerCase(), l.substring(colon + 1).trim());
                    }
                    in.skipNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
                    handle(request[0], request.length > 1 ? request[1] : "", headers);
                }
            } catch (IOException | RuntimeException e) {
                // the client went away or spoke nonsense: end the session
            } finally {
                close();
            }
        }

        private String line(InputStream in) throws IOException {
            StringBuilder s = new StringBuilder();
            for (int b; (b = in.read()) != '\n'; ) {
                if (b < 0) throw new IOException("connection closed");
                if (b != '\r') s.append((char) b);
            }
            return s.toString();
        }

        private void handle(String method, String url, Map<String, String> headers) throws IOException {
            String cseq = headers.getOrDefault("cseq", "0");
            String transport = headers.getOrDefault("transport", "");
            switch (method) {
                case "OPTIONS", "GET_PARAMETER", "SET_PARAMETER", "PAUSE" -> reply(200, cseq,
                        "Public: OPTIONS, DESCRIBE, SETUP, PLAY, PAUSE, TEARDOWN, GET_PARAMETER\r\n", "");
                case "DESCRIBE" -> {
                    stopMedia();
                    live = path(url).equals("live");
                    file = resolve(path(url));
                    String sdp = file == null ? null : describe();
                    if (sdp == null) reply(404, cseq, "", "");
                    else reply(200, cseq, "Content-Base: " + url.replaceAll("/+$", "") + "/\r\n"
                            + "Content-Type: application/sdp\r\n", sdp);
                }
                case "SETUP" -> {
                    Matcher track = TRACK.matcher(url), channel = INTERLEAVED.matcher(transport);
                    if (file == null || !track.find() || Integer.parseInt(track.group(1)) >= tracks.size()) {
                        reply(404, cseq, "", "");
                    } else if (!transport.contains("TCP") || !channel.find()) {
                        reply(461, cseq, "", "");
                    } else {
                        int ch = Integer.parseInt(channel.group(1));
                        channels.put(Integer.parseInt(track.group(1)), ch);
                        reply(200, cseq, "Transport: RTP/AVP/TCP;unicast;interleaved=" + ch + "-" + (ch + 1) + "\r\n", "");
                    }
                }
                case "PLAY" -> {
                    if (channels.isEmpty()) {
                        reply(455, cseq, "", "");
                    } else {
                        reply(200, cseq, "Range: npt=0.000-\r\n", "");
                        if (ffmpeg == null) play();
                    }
                }
                case "TEARDOWN" -> {
                    stopMedia();
                    reply(200, cseq, "", "");
                }
                default -> reply(501, cseq, "", "");
            }
        }

        /** The SDP of the file's first video and first audio stream, one track each. */
        private String describe() {
            try {
                String types = output(List.of("ffprobe", "-v", "error", "-show_entries", "stream=codec_type",
                        "-of", "csv=p=0", file.getPath()));
                tracks.clear();
                channels.clear();
                if (types != null && types.contains("video")) tracks.add("0:v:0");
                if (types != null && types.contains("audio")) tracks.add("0:a:0");
                // ffmpeg prints the SDP of its RTP outputs; -t 0 sends nothing.
                List<String> command = new ArrayList<>(List.of("ffmpeg", "-nostdin", "-v", "error", "-i", file.getPath()));
                for (String t : tracks) command.addAll(List.of("-map", t, "-c", "copy", "-f", "rtp", "rtp://127.0.0.1:9"));
                command.addAll(List.of("-t", "0"));
                String sdp = tracks.isEmpty() ? null : output(command);
                if (sdp == null || !sdp.contains("v=0")) return null;
                StringBuilder s = new StringBuilder();
                int n = 0;
                for (String l : sdp.substring(sdp.indexOf("v=0")).split("\r?\n")) {
                    if (l.isEmpty()) continue;
                    s.append(l.replaceFirst("^(m=\\w+) 9 ", "$1 0 ")).append("\r\n");
                    if (l.startsWith("m=")) s.append("a=control:trackID=").append(n++).append("\r\n");
                }
                return s.toString();
            } catch (IOException | InterruptedException e) {
                return null;
            }
        }

        /** Starts ffmpeg sending the set-up tracks to local UDP ports, relayed to the client. */
        private synchronized void play() throws IOException {
            // AVI keeps no presentation times for H.264: -fflags +genpts makes them for the RTP clock.
            List<String> command = new ArrayList<>(List.of("ffmpeg", "-nostdin", "-v", "error", "-re", "-fflags", "+genpts"));
            if (live) command.addAll(List.of("-stream_loop", "-1"));
            command.addAll(List.of("-i", file.getPath()));
            for (Map.Entry<Integer, Integer> e : channels.entrySet()) {
                DatagramSocket rtp = relay(e.getValue()), rtcp = relay(e.getValue() + 1);
                command.addAll(List.of("-map", tracks.get(e.getKey()), "-c", "copy", "-max_delay", "0",
                        "-f", "rtp", "-rtpflags", "send_bye",
                        "rtp://127.0.0.1:" + rtp.getLocalPort() + "?rtcpport=" + rtcp.getLocalPort()));
            }
            ffmpeg = new ProcessBuilder(command).redirectOutput(ProcessBuilder.Redirect.DISCARD)
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        }

        /** A local UDP port whose packets go to the client on this interleaved channel. */
        private DatagramSocket relay(int channel) throws IOException {
            DatagramSocket s = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
            udp.add(s);
            daemon(() -> {
                byte[] buf = new byte[65535];
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                try {
                    while (true) {
                        s.receive(p);
                        byte[] frame = new byte[4 + p.getLength()];
                        frame[0] = '$';
                        frame[1] = (byte) channel;
                        frame[2] = (byte) (p.getLength() >> 8);
                        frame[3] = (byte) p.getLength();
                        System.arraycopy(buf, 0, frame, 4, p.getLength());
                        send(frame);
                    }
                } catch (IOException e) {
                    if (!s.isClosed()) close(); // the client is gone
                }
            });
            return s;
        }

        private void reply(int status, String cseq, String headers, String body) throws IOException {
            String reason = switch (status) {
                case 200 -> "OK";
                case 404 -> "Not Found";
                case 455 -> "Method Not Valid in This State";
                case 461 -> "Unsupported Transport";
                default -> "Not Implemented";
            };
            byte[] content = body.getBytes(StandardCharsets.UTF_8);
            send(("RTSP/1.0 " + status + " " + reason + "\r\nCSeq: " + cseq + "\r\nSession: " + id + "\r\n"
                    + headers + "Content-Length: " + content.length + "\r\n\r\n" + body).getBytes(StandardCharsets.UTF_8));
        }

        private void send(byte[] bytes) throws IOException {
            synchronized (out) {
                out.write(bytes);
                out.flush();
            }
        }

        private synchronized void stopMedia() {
            if (ffmpeg != null) {
                ffmpeg.destroy();
                try {
                    if (!ffmpeg.waitFor(2, TimeUnit.SECONDS)) ffmpeg.destroyForcibly().waitFor(2, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    ffmpeg.destroyForcibly();
                    Thread.currentThread().interrupt();
                }
                ffmpeg = null;
            }
            for (DatagramSocket s : udp) s.close();
            udp.clear();
        }

        void close() {
            try { socket.close(); } catch (IOException ignored) { }
            stopMedia();
            sessions.remove(this);
        }
    }
}
