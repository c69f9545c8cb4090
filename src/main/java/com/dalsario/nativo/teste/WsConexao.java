/*
 * Provides non-blocking WebSocket or raw-TCP connections behind integer ids, for a caller that
 * polls once per frame. Each connection has a reader thread that appends incoming payloads to
 * recebido, which recebe drains. A sender thread takes byte arrays that envia queued in fila and
 * writes them as binary frames or raw bytes. roda first tries a WebSocket upgrade, with optional
 * TLS, and can fall back to plain TCP to a proxy. estado moves from 0 to 1 to 2. fecha removes the
 * id, wakes the sender with FIM and closes the socket to end the reader.
 */
package com.dalsario.nativo.teste;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Collections;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Cliente WebSocket minimo para o jogo, feito a mao sobre Socket comum.
 *
 * Modelo: o jogo abre a conexao e recebe um id. A Thread le quadros da
 * rede e guarda num buffer. O loop principal consulta e drena esse
 * buffer a cada quadro (recebe) e enfileira o que quer mandar (envia).
 * Nada bloqueia o jogo.
 */
public final class WsConexao {
    /**
     * Ids are never reused, because PROXIMO only grows. A connection that dropped stays registered
     * with estado 2 until fecha removes it.
     */
    private static final ConcurrentHashMap<Integer, WsConexao> CONEXOES =
            new ConcurrentHashMap<>();
    private static final AtomicInteger PROXIMO = new AtomicInteger(1);
    /**
     * In message mode, incoming messages are dropped while more than 256 KiB is waiting, and so
     * are messages over 65535 bytes, which the 2-byte length cannot hold. In any mode, a frame
     * longer than 4 * 256 KiB = 1 MiB ends the connection.
     */
    private static final int RECEBIDO_MAX = 256 * 1024;

    private final LinkedBlockingQueue<byte[]> fila = new LinkedBlockingQueue<>();
    private final ByteArrayOutputStream recebido = new ByteArrayOutputStream();
    private volatile Socket socket;
    private volatile int estado;
    private volatile boolean fechando;
    private volatile boolean viaTcp;
    private volatile String motivo = "";
    /**
     * Plain field: it is written before Thread.start, which makes it visible to the reader thread.
     */
    private boolean mensagens;

    /**
     * recurso serves as the request path, the thread name and the TCP fallback port on the proxy
     * host. Returns at once with estado 0 while the reader thread connects.
     */
    public static int abre(String host, int porta, boolean seguro, int recurso,
                           String proxy, boolean viaTcp) {
        int id = PROXIMO.getAndIncrement();
        WsConexao c = new WsConexao();
        CONEXOES.put(id, c);
        Thread t = new Thread(() -> c.roda(host, porta, seguro, recurso, proxy,
                viaTcp), "ws-" + recurso);
        t.setDaemon(true);
        t.start();
        return id;
    }

    /**
     * Message mode: each payload is prefixed with a 2-byte big-endian length so the caller can
     * split drained bytes. For example, a 300-byte payload gets 0x01 0x2C before it. This mode has
     * no TCP fallback.
     */
    public static int abreMensagens(String host, int porta, boolean seguro, int recurso) {
        int id = PROXIMO.getAndIncrement();
        WsConexao c = new WsConexao();
        c.mensagens = true;
        CONEXOES.put(id, c);
        Thread t = new Thread(() -> c.roda(host, porta, seguro, recurso, null,
                false), "ws-" + recurso);
        t.setDaemon(true);
        t.start();
        return id;
    }

    /** 0 = conectando, 1 = conectado, 2 = fechado/erro. */
    public static int estado(int id) {
        WsConexao c = CONEXOES.get(id);
        // Unknown or already closed ids report 2.
        return c == null ? 2 : c.estado;
    }

    public static boolean viaTcp(int id) {
        WsConexao c = CONEXOES.get(id);
        return c != null && c.viaTcp;
    }

    /** Drena tudo que chegou desde a ultima chamada (ou null se nada). */
    public static byte[] recebe(int id) {
        WsConexao c = CONEXOES.get(id);
        if (c == null) return null;
        // The reader thread writes under the same lock, so copy and reset are atomic and no bytes
        // are lost between them.
        synchronized (c.recebido) {
            if (c.recebido.size() == 0) return null;
            byte[] b = c.recebido.toByteArray();
            c.recebido.reset();
            return b;
        }
    }

    public static boolean envia(int id, byte[] dados) {
        WsConexao c = CONEXOES.get(id);
        // The queue is unbounded and offer never blocks; true means only that the data was queued,
        // not that it was sent.
        if (c == null || c.estado == 2 || c.fechando) return false;
        c.fila.offer(dados);
        return true;
    }

    public static void fecha(int id) {
        // Removed first, so later calls on this id see it as closed.
        WsConexao c = CONEXOES.remove(id);
        if (c != null) {
            c.fechando = true;
            // Wakes the sender thread blocked in take.
            c.fila.offer(FIM);
            Socket s = c.socket;
            if (s != null) {
                // Closing makes the reader's blocking read throw, which ends roda.
                try { s.close(); } catch (Exception ignore) { }
            }
        }
    }

    public static String motivo(int id) {
        WsConexao c = CONEXOES.get(id);
        return c == null ? "" : c.motivo;
    }

    /**
     * Compared by reference in envia, so it stays distinct from any empty array a caller queues.
     */
    private static final byte[] FIM = new byte[0];
    private static final SecureRandom ALEATORIO = new SecureRandom();

    private void roda(String host, int porta, boolean seguro, int recurso,
                      String proxy, boolean viaTcp) {
        boolean ok = false;
        try {
            ok = abreWebSocket(host, porta, seguro, recurso);
        } catch (Exception e) {
            motivo = "WebSocket: " + e.getClass().getSimpleName()
                    + " " + e.getMessage();
            fechaSocket();
        }
        // Fallback only if the caller asked for it, fecha has not run and a proxy host was given.
        // motivo then accumulates both failures, for example "WebSocket: … | TCP:
        // SocketTimeoutException".
        if (!ok && viaTcp && !fechando && proxy != null && !proxy.isEmpty()) {
            try {
                // The WebSocket attempt's socket is still open after a non-101 answer.
                fechaSocket();
                Socket s = new Socket();
                s.setTcpNoDelay(true);
                s.connect(new InetSocketAddress(proxy, recurso), 8000);
                socket = s;
                this.viaTcp = true;
                ok = true;
            } catch (Exception e) {
                motivo += " | TCP: " + e.getClass().getSimpleName();
                fechaSocket();
            }
        }
        // Also covers fecha being called while the connection was still being made.
        if (!ok || fechando) {
            estado = 2;
            fechaSocket();
            return;
        }
        // Set before the sender starts, because envia checks estado.
        estado = 1;

        // Thread de envio: drena a fila e escreve.
        Thread envia = new Thread(this::envia, "ws-envio-" + recurso);
        envia.setDaemon(true);
        envia.start();

        // Esta mesma thread fica lendo quadros ate a conexao cair.
        try {
            // A normal end of stream and an exception both end the connection the same way.
            if (this.viaTcp) recebeTcp(); else recebeWebSocket();
        } catch (Exception e) {
            // queda normal
        }
        estado = 2;
        // Stops the sender even if it is blocked waiting on an empty queue.
        fila.offer(FIM); // encerra a thread de envio
        fechaSocket();
    }

    private boolean abreWebSocket(String host, int porta, boolean seguro,
                                  int recurso) throws Exception {
        Socket s;
        if (seguro) {
            SSLSocket ssl = (SSLSocket)
                    SSLSocketFactory.getDefault().createSocket();
            s = ssl;
            // SNI + verificacao do certificado (igual ao wss do navegador).
            SSLParameters sp = ssl.getSSLParameters();
            // Sends SNI and turns on hostname verification of the server certificate.
            sp.setServerNames(
                    Collections.singletonList(new SNIHostName(host)));
            sp.setEndpointIdentificationAlgorithm("HTTPS");
            ssl.setSSLParameters(sp);
        } else {
            s = new Socket();
        }
        // Stored before connect, so fecha can close a socket that is still blocked connecting.
        socket = s;
        s.setTcpNoDelay(true);
        // 6 s connect timeout; the 8 s read timeout covers only the handshake and is cleared once
        // the upgrade succeeds.
        s.connect(new InetSocketAddress(host, porta), 6000);
        s.setSoTimeout(8000);

        // handshake TLS explicito (para mapear o erro; senão so aparece no 1o read)
        if (s instanceof SSLSocket) ((SSLSocket) s).startHandshake();

        // Handshake HTTP do WebSocket.
        byte[] chave = new byte[16];
        // A 16-byte random key becomes a 24-character Base64 string.
        ALEATORIO.nextBytes(chave);
        String chave64 = Base64.getEncoder().encodeToString(chave);

        StringBuilder req = new StringBuilder();
        // O caminho pedido e o recurso.
        req.append("GET /").append(recurso).append(" HTTP/1.1\r\n")
           .append("Host: ").append(host).append("\r\n")
           .append("Upgrade: websocket\r\n")
           .append("Connection: Upgrade\r\n")
           .append("Sec-WebSocket-Key: ").append(chave64).append("\r\n")
           .append("Sec-WebSocket-Version: 13\r\n")
           .append("Origin: app://dalsario\r\n")
           .append("User-Agent: Dalsario\r\n")
           .append("\r\n");
        OutputStream out = s.getOutputStream();
        out.write(req.toString().getBytes(StandardCharsets.US_ASCII));
        out.flush();

        // Le o cabecalho de resposta ate a linha em branco.
        InputStream in = s.getInputStream();
        StringBuilder cab = new StringBuilder();
        // Reads one byte at a time, so no byte after the blank line is consumed; the first frame
        // stays in the stream. Headers over 4096 characters abort.
        while (!cab.toString().endsWith("\r\n\r\n")) {
            int b = in.read();
            if (b < 0 || cab.length() > 4096) throw new Exception(
                    "resposta incompleta");
            cab.append((char) b);
        }
        String linha = cab.substring(0, cab.indexOf("\r\n"));
        // Only the status line is checked. Any non-101 answer returns false with that line as
        // motivo, which lets roda try the TCP fallback.
        if (!linha.contains(" 101 ")) {
            motivo = "proxy respondeu: " + linha;
            return false;
        }
        s.setSoTimeout(0);
        return true;
    }

    private void recebeTcp() throws Exception {
        InputStream in = socket.getInputStream();
        // Raw mode: bytes go into the buffer as read, with no framing or length prefix.
        byte[] tmp = new byte[65536];
        while (true) {
            int n = in.read(tmp);
            if (n < 0) return;
            if (n > 0) {
                synchronized (recebido) {
                    recebido.write(tmp, 0, n);
                }
            }
        }
    }

    private void recebeWebSocket() throws Exception {
        InputStream in = socket.getInputStream();
        while (true) {
            // The FIN bit is not inspected; each frame's payload, including continuation frames,
            // is handled on its own.
            int b0 = le1(in), b1 = le1(in);
            int opcode = b0 & 0x0f;
            long len = b1 & 0x7f;
            // Length code 126 means a 16-bit length follows and 127 means a 64-bit one. For
            // example, b1 = 0xFE is masked, with code 126, so the next two bytes give the length.
            if (len == 126) {
                len = (le1(in) << 8) | le1(in);
            } else if (len == 127) {
                len = 0;
                for (int i = 0; i < 8; i++) len = (len << 8) | le1(in);
            }
            // Checked before allocating, so an oversized header never causes a large allocation.
            if (len > RECEBIDO_MAX * 4) throw new Exception("quadro grande demais");
            byte[] mascara = null;
            if ((b1 & 0x80) != 0) {
                mascara = new byte[4];
                leTudo(in, mascara);
            }
            byte[] dados = new byte[(int) len];
            leTudo(in, dados);
            if (mascara != null) {
                for (int i = 0; i < dados.length; i++) {
                    // Masking key byte i mod 4 is XORed into each payload byte.
                    dados[i] ^= mascara[i & 3];
                }
            }
            // A close frame ends reading without sending a reply.
            if (opcode == 0x8) return;  // fechamento
            if (opcode == 0x9) {        // ping -> pong
                // The ping payload is echoed back; mandaQuadro is synchronized, so the pong cannot
                // interleave with a frame from the sender thread.
                mandaQuadro(0xA, dados);
                continue;
            }
            // Pongs and empty payloads never reach the buffer.
            if (opcode == 0xA || dados.length == 0) continue;
            synchronized (recebido) {
                if (mensagens) {
                    if (recebido.size() > RECEBIDO_MAX || dados.length > 0xffff) continue;
                    recebido.write(dados.length >> 8);
                    recebido.write(dados.length & 0xff);
                }
                recebido.write(dados, 0, dados.length);
            }
        }
    }

    private void envia() {
        try {
            while (true) {
                byte[] dados = fila.take();
                // After fecha or a drop, anything still queued is discarded.
                if (dados == FIM || fechando || estado == 2) return;
                if (viaTcp) {
                    OutputStream out = socket.getOutputStream();
                    out.write(dados);
                    out.flush();
                } else {
                    mandaQuadro(0x2, dados);
                }
            }
        } catch (Exception e) {
            // socket caiu
        }
        // Closing here also makes the reader thread's read fail, so both threads end.
        fechaSocket();
    }

    /** Escreve um quadro mascarado (regra do cliente na RFC 6455). */
    private synchronized void mandaQuadro(int opcode, byte[] dados)
            throws Exception {
        int n = dados.length;
        // 14 is the largest client header: 2 bytes, an 8-byte length and a 4-byte mask.
        ByteArrayOutputStream q = new ByteArrayOutputStream(n + 14);
        q.write(0x80 | opcode);
        if (n < 126) {
            q.write(0x80 | n);
        } else if (n < 65536) {
            // Example: a 300-byte binary payload gives 0x82, then 0xFE and 0x01 0x2C because 300
            // is at least 126, then four mask bytes.
            q.write(0x80 | 126);
            q.write(n >> 8);
            q.write(n & 0xff);
        } else {
            q.write(0x80 | 127);
            // 64-bit length written big-endian, most significant byte first.
            for (int i = 7; i >= 0; i--) q.write((int) ((long) n >> (8 * i)) & 0xff);
        }
        byte[] m = new byte[4];
        // A fresh random mask for every frame, applied to each byte by its index mod 4.
        ALEATORIO.nextBytes(m);
        q.write(m, 0, 4);
        for (int i = 0; i < n; i++) {
            q.write(dados[i] ^ m[i & 3]);
        }
        OutputStream out = socket.getOutputStream();
        out.write(q.toByteArray());
        out.flush();
    }

    private void fechaSocket() {
        Socket s = socket;
        if (s != null) {
            try { s.close(); } catch (Exception ignore) { }
        }
    }

    /**
     * Turns end of stream into an exception, which recebeWebSocket treats as a normal drop.
     */
    private static int le1(InputStream in) throws Exception {
        int b = in.read();
        if (b < 0) throw new Exception("fim");
        return b;
    }

    private static void leTudo(InputStream in, byte[] buf) throws Exception {
        int lido = 0;
        while (lido < buf.length) {
            // Loops because read may return fewer bytes than asked; it fails only at end of
            // stream.
            int n = in.read(buf, lido, buf.length - lido);
            if (n < 0) throw new Exception("fim");
            lido += n;
        }
    }
}
