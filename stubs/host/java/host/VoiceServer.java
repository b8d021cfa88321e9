/*
 * Stand-in for the voice chat's server (the SDK's fixed address can't be reached from here), on
 * loopback and plain. HTTP: POST /MajorLogin hands out a token, the signalling address and the
 * server's settings; POST /report/event and /report/pcm keep the SDK's event reports and PCM dump
 * uploads. TCP signalling, one Signalingservice.SignalingMessage a frame, length-delimited: it
 * authenticates the token, joins the channel with its member list, answers each offer with an SDP
 * made from it (each of the client's receiving sections carries one other member's audio) and its
 * candidate, tells a channel's members when another joins or leaves (a member update and a new
 * offer), acknowledges mutes and leaves, answers heartbeats and prints what else it is told.
 * The host makes other members join and leave (join, leave) and drops the voice connection
 * (dropConnection). The game points VodkaConfig.httpServer at url().
 */
package host;

import com.google.protobuf.TextFormat;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.webrtc.PeerConnection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import protocommon.Common;
import protohttp.Http;
import prototcp.Signalingservice;
import prototcp.Signalingservice.SignalingMessage;

public final class VoiceServer {
    /** The event reports and PCM dump uploads received ("event ..." or "pcm <file name> <bytes>"). */
    public static final List<String> reports = new CopyOnWriteArrayList<>();
    private static final Map<String, String> accounts = new ConcurrentHashMap<>();
    /** Channel to its members by account, in joining order. */
    private static final Map<String, Map<String, Member>> channels = new ConcurrentHashMap<>();
    private static HttpServer http;
    private static ServerSocket signalling;

    private VoiceServer() {}

    /** A member the host made has no session. */
    private record Member(String platform, Session session) {}

    private static synchronized void start() {
        if (http != null) {
            return;
        }
        try {
            InetAddress loopback = InetAddress.getLoopbackAddress();
            signalling = new ServerSocket(0, 50, loopback);
            http = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        http.createContext("/", VoiceServer::handle);
        http.start();
        Thread accept = new Thread(() -> {
            while (true) {
                try {
                    Session session = new Session(signalling.accept());
                    Thread reader = new Thread(session::run, "voice-server-session");
                    reader.setDaemon(true);
                    reader.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "voice-server");
        accept.setDaemon(true);
        accept.start();
    }

    /** The address that VodkaConfig.httpServer takes. */
    public static String url() {
        start();
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** Another client joins the channel. */
    public static void join(String channel, String account, String platform) {
        synchronized (channels) {
            members(channel).put(account, new Member(platform, null));
            changed(channel, null);
        }
    }

    /** That client leaves the channel. */
    public static void leave(String channel, String account) {
        synchronized (channels) {
            members(channel).remove(account);
            changed(channel, null);
        }
    }

    /** The network path of the voice (media) connections drops; the signalling link stays. */
    public static void dropConnection() {
        PeerConnection.dropAll();
    }

    private static Map<String, Member> members(String channel) {
        return channel == null ? new LinkedHashMap<>() : channels.computeIfAbsent(channel, c -> new LinkedHashMap<>());
    }

    private static Signalingservice.ChannelInfo channelInfo(String channel) {
        Signalingservice.ChannelInfo.Builder info = Signalingservice.ChannelInfo.newBuilder()
                .setChannelId(channel == null ? "" : channel);
        synchronized (channels) {
            members(channel).forEach((account, member) -> info.addAccountIds(account).addMembers(
                    Signalingservice.MemberInfo.newBuilder().setAccountId(account).setPlatform(member.platform())));
        }
        return info.build();
    }

    /** Each member's client but the one that changed hears the new member list and a new offer. */
    private static void changed(String channel, Session except) {
        Signalingservice.ChannelInfo info = channelInfo(channel);
        System.out.println("voice server: channel " + channel + " members " + info.getAccountIdsList());
        for (Member member : members(channel).values()) {
            Session session = member.session();
            if (session != null && session != except) {
                session.send(SignalingMessage.newBuilder().setMemberUpdate(
                        Signalingservice.MemberUpdate.newBuilder().setChannelInfo(info)).build());
                session.sendSdp("offer", session.offer);
            }
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = exchange.getRequestBody().readAllBytes();
        byte[] answer = new byte[0];
        if (path.equals("/MajorLogin")) {
            Http.CSMajorLoginReq req = Http.CSMajorLoginReq.parseFrom(body);
            Http.CSMajorLoginResp.Builder resp = Http.CSMajorLoginResp.newBuilder();
            if (req.getAccountId().isEmpty()) {
                resp.setCode(1001).setMsg("account_id is empty");
            } else {
                String token = UUID.randomUUID().toString();
                accounts.put(token, req.getAccountId());
                String base = url();
                resp.setToken(token).setSignalingIp("127.0.0.1").setSignalingPort(signalling.getLocalPort());
                setting(resp, "REPORT_ADDRESS", base + "/report/pcm");
                setting(resp, "EVENT_REPORT_ADDRESS", base + "/report/event");
                setting(resp, "EVENT_REPORT_INTERNAL", "1000");
                setting(resp, "AUDIO_PCM_DUMP_ENABLE", "1");
                setting(resp, "AUDIO_ICE_RECOVERY_PARAM", "1000#1000#0#1");
                setting(resp, "TCP_RETRY_DELAY_MS", "200");
                setting(resp, "COMPLEX_AUDIO_OPUS_COMPLEXITY", "10");
            }
            answer = resp.build().toByteArray();
            System.out.println("voice server: login " + req.getAccountId() + " -> code " + resp.getCode());
        } else if (path.equals("/report/pcm")) {
            reports.add("pcm " + exchange.getRequestHeaders().getFirst("file_name") + " " + body.length);
            System.out.println("voice server: PCM dump " + exchange.getRequestHeaders().getFirst("file_name") + " received, " + body.length + " bytes");
        } else if (path.equals("/report/event")) {
            reports.add("event " + new String(body, "UTF-8"));
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.sendResponseHeaders(200, answer.length == 0 ? -1 : answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    private static void setting(Http.CSMajorLoginResp.Builder resp, String name, String value) {
        resp.addValues(Common.SDK.Value.newBuilder().setName(name).setValue(value));
    }

    /** One client's signalling link. */
    private static final class Session {
        private final Socket socket;
        private String account;
        private String channel;
        /** The client's last offer, which the server's own offers follow. */
        private volatile String offer;

        Session(Socket socket) {
            this.socket = socket;
        }

        void run() {
            try (Socket link = socket) {
                InputStream in = link.getInputStream();
                SignalingMessage message;
                while ((message = SignalingMessage.parseDelimitedFrom(in)) != null) {
                    handle(message);
                }
            } catch (IOException e) {
                // the link ended
            }
            synchronized (channels) {
                if (members(channel).values().removeIf(member -> member.session() == this)) {
                    changed(channel, this);
                }
            }
        }

        private void handle(SignalingMessage message) throws IOException {
            switch (message.getBodyCase()) {
                case AUTH_REQ:
                    account = accounts.get(message.getAuthReq().getToken());
                    send(SignalingMessage.newBuilder().setAuthResp(Signalingservice.AuthResp.newBuilder()
                            .setCode(account == null ? 1001 : 0).setMsg(account == null ? "unknown token" : "")).build());
                    if (account == null) {
                        socket.close();
                    }
                    break;
                case JOIN_REQ:
                    Signalingservice.JoinChannelReq join = message.getJoinReq();
                    if (account == null) {
                        break;
                    } else if (join.getSdp().isEmpty()) {
                        joinChannel(join.getChannelId());
                    } else if (join.getIsOffer()) {
                        offer = join.getSdp();
                        sendSdp("answer", offer);
                    }
                    break;
                case ICE_RESTART_REQ:
                    offer = message.getIceRestartReq().getSdp();
                    tell("ICE_RESTART_REQ");
                    sendSdp("answer", offer);
                    break;
                case MUTE_REQ:
                    List<String> strangers = new ArrayList<>(message.getMuteReq().getAccountIdsList());
                    strangers.removeAll(channelInfo(channel).getAccountIdsList());
                    send(SignalingMessage.newBuilder().setMuteResp(Signalingservice.MuteUsersResp.newBuilder()
                            .setCode(strangers.isEmpty() ? 0 : 2)
                            .setMsg(strangers.isEmpty() ? "" : "not in channel: " + strangers)).build());
                    tell(message.getBodyCase() + " " + TextFormat.shortDebugString(message));
                    break;
                case LEAVE_REQ:
                    synchronized (channels) {
                        members(channel).values().removeIf(member -> member.session() == this);
                        changed(channel, this);
                    }
                    channel = null;
                    send(SignalingMessage.newBuilder().setLeaveResp(Signalingservice.LeaveChannelResp.getDefaultInstance()).build());
                    break;
                case HEARTBEAT:
                    send(message);
                    break;
                case ICE_CANDIDATE:
                    break;
                default:
                    tell(message.getBodyCase() + " " + TextFormat.shortDebugString(message));
                    break;
            }
        }

        private void joinChannel(String id) {
            synchronized (channels) {
                channel = id;
                members(id).remove(account);
                members(id).put(account, new Member("", this));
                send(SignalingMessage.newBuilder().setJoinResp(Signalingservice.JoinChannelResp.newBuilder()
                        .setChannelId(id).setChannelInfo(channelInfo(id))).build());
                changed(id, this);
            }
        }

        private void tell(String what) {
            System.out.println("voice server: " + account + " " + what);
        }

        /** The server's side of the client's offer, as an answer or an offer of its own. */
        void sendSdp(String type, String clientOffer) {
            if (clientOffer == null) {
                return;
            }
            List<String> others = new ArrayList<>(channelInfo(channel).getAccountIdsList());
            others.remove(account);
            Iterator<String> senders = others.iterator();
            StringBuilder sdp = new StringBuilder("v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
            for (String line : clientOffer.split("\r?\n")) {
                if (line.startsWith("m=")) {
                    sdp.append(line).append("\r\nc=IN IP4 127.0.0.1\r\na=ice-ufrag:srv0\r\na=ice-pwd:voiceserverpassword\r\n")
                            .append("a=setup:").append(type.equals("answer") ? "active" : "actpass").append("\r\n");
                } else if (line.startsWith("a=mid:") || line.startsWith("a=rtpmap:") || line.startsWith("a=sctp-port:")) {
                    sdp.append(line).append("\r\n");
                } else if (line.equals("a=sendonly") || line.equals("a=sendrecv")) {
                    sdp.append("a=recvonly\r\n");
                } else if (line.equals("a=recvonly")) {
                    String sender = senders.hasNext() ? senders.next() : null;
                    sdp.append(sender == null ? "a=inactive\r\n"
                            : "a=sendonly\r\na=msid:server-sfu-sid-" + sender + " " + sender + "-audio\r\n");
                } else if (line.equals("a=inactive")) {
                    sdp.append(line).append("\r\n");
                }
            }
            send(SignalingMessage.newBuilder().setSdp(Signalingservice.Sdp.newBuilder().setType(type).setSdp(sdp.toString())).build());
            send(SignalingMessage.newBuilder().setIceCandidate(Signalingservice.IceCandidate.newBuilder().setSdpMid("0")
                    .setSdp("candidate:1 1 udp 2122260223 127.0.0.1 " + signalling.getLocalPort() + " typ host")).build());
        }

        synchronized void send(SignalingMessage message) {
            try {
                OutputStream out = socket.getOutputStream();
                message.writeDelimitedTo(out);
                out.flush();
            } catch (IOException e) {
                // the reader sees the link end
            }
        }
    }
}
