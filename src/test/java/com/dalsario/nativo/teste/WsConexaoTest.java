/*
 * Tests run WsConexao's static API against a java-websocket server on the loopback address, with
 * no Android runtime. A connection is named by the int id that abre or abreMensagens returns.
 * estado then reads 0 while the attempt is pending, 1 once open and 2 once closed or failed, and
 * motivo gives the failure text. envia sends bytes, recebe drains what has arrived and fecha
 * closes. WsConexao reports asynchronously, so checks poll through espera with a 15-second
 * deadline.
 */
package com.dalsario.nativo.teste;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.java_websocket.WebSocket;
import org.java_websocket.framing.Framedata;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;
import org.junit.After;
import org.junit.Test;

/** Jobs 6 to 9: WsConexao's static calls against a real WebSocket server on 127.0.0.1. */
public class WsConexaoTest {

    /** Echoes binary messages and records the last connection and the pongs it sees. */
    static class Servidor extends WebSocketServer {
        /**
         * Counted down in onStart, once the server is listening, so liga can wait for it.
         */
        final CountDownLatch iniciado = new CountDownLatch(1);
        /**
         * Written on the server's thread in onOpen and read by the test thread, hence volatile;
         * tests reset it to null to wait for the next connection.
         */
        volatile WebSocket conexao;
        volatile int pongs;

        Servidor() {
            // Port 0 lets the system pick a free port; tests read the bound one through getPort.
            super(new InetSocketAddress("127.0.0.1", 0));
            setReuseAddr(true);
        }

        @Override public void onOpen(WebSocket c, ClientHandshake h) {
            conexao = c;
        }
        /**
         * Binary messages are sent back unchanged, while text messages are ignored.
         */
        @Override public void onMessage(WebSocket c, ByteBuffer b) { c.send(b); }
        @Override public void onMessage(WebSocket c, String s) { }
        @Override public void onClose(WebSocket c, int codigo, String r, boolean remoto) { }
        @Override public void onError(WebSocket c, Exception e) { }
        @Override public void onStart() { iniciado.countDown(); }
        @Override public void onWebsocketPong(WebSocket c, Framedata f) { pongs++; }

        /** The last connection, once onOpen has run: the client may see 101 first. */
        WebSocket conexao() throws InterruptedException {
            espera(() -> conexao != null);
            return conexao;
        }

        Servidor liga() throws Exception {
            start();
            // start runs the server on its own thread, so the latch keeps clients from connecting
            // before it listens; the wait is ten seconds at most.
            assertTrue(iniciado.await(10, TimeUnit.SECONDS));
            return this;
        }
    }

    private Servidor servidor;

    @After
    public void para() throws Exception {
        // Null when the test used no server; stop waits up to 1000 ms for connections to close.
        if (servidor != null) servidor.stop(1000);
    }

    private static void espera(BooleanSupplier condicao) throws InterruptedException {
        long fim = System.nanoTime() + TimeUnit.SECONDS.toNanos(15);
        while (!condicao.getAsBoolean()) {
            assertTrue("tempo esgotado", System.nanoTime() < fim);
            Thread.sleep(10);
        }
    }

    /** Drains recebe until n bytes have arrived. */
    private static byte[] recebeAte(int id, int n) throws InterruptedException {
        // recebe may hand the data over in several pieces or return null when nothing waits, so
        // pieces are joined until at least n bytes are in.
        ByteArrayOutputStream tudo = new ByteArrayOutputStream();
        espera(() -> {
            byte[] b = WsConexao.recebe(id);
            if (b != null) tudo.write(b, 0, b.length);
            return tudo.size() >= n;
        });
        return tudo.toByteArray();
    }

    private static int portaLivre() throws Exception {
        // Binds port 0 and closes it at once, giving a port with nothing listening, so connections
        // to it are refused.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    private static int abreEEspera(int id) throws InterruptedException {
        espera(() -> WsConexao.estado(id) != 0);
        return WsConexao.estado(id);
    }

    /** Sends three messages, checks the echo, the ping and fecha. */
    private void conversa(String host, boolean seguro) throws Exception {
        // The fourth argument shows up as the request path, so 42 yields "/42"; no fallback host
        // is given here.
        int id = WsConexao.abre(host, servidor.getPort(), seguro, 42, null, false);
        assertEquals(1, abreEEspera(id));
        assertEquals("/42", servidor.conexao().getResourceDescriptor());

        // 300 bytes is over 125, so this frame needs the 16-bit extended length, unlike the other
        // two.
        byte[] grande = new byte[300];
        for (int i = 0; i < grande.length; i++) grande[i] = (byte) i;
        assertTrue(WsConexao.envia(id, "oi".getBytes(StandardCharsets.UTF_8)));
        assertTrue(WsConexao.envia(id, grande));
        assertTrue(WsConexao.envia(id, new byte[]{9}));
        ByteArrayOutputStream esperado = new ByteArrayOutputStream();
        esperado.write("oi".getBytes(StandardCharsets.UTF_8));
        esperado.write(grande);
        esperado.write(9);
        // Echoes come back as one stream with no message boundaries: 2 + 300 + 1 = 303 bytes, in
        // order.
        assertArrayEquals(esperado.toByteArray(), recebeAte(id, esperado.size()));
        // Once drained, recebe returns null rather than an empty array.
        assertNull(WsConexao.recebe(id));

        // A ping from the server side must be answered with a pong, counted in onWebsocketPong.
        servidor.conexao().sendPing();
        espera(() -> servidor.pongs == 1);

        WsConexao.fecha(id);
        // fecha takes effect at once: estado reads 2 and envia refuses without waiting for the
        // server.
        assertEquals(2, WsConexao.estado(id));
        assertFalse(WsConexao.envia(id, new byte[]{1}));
    }

    @Test
    public void webSocketEcoaPingEFecha() throws Exception {
        servidor = new Servidor().liga();
        conversa("127.0.0.1", false);
    }

    @Test
    public void fechamentoOuQuedaDoServidorDaoEstado2() throws Exception {
        servidor = new Servidor().liga();
        int id = WsConexao.abre("127.0.0.1", servidor.getPort(), false, 1, null, false);
        assertEquals(1, abreEEspera(id));
        servidor.conexao().close();
        espera(() -> WsConexao.estado(id) == 2);
        assertFalse(WsConexao.envia(id, new byte[]{1}));

        // Cleared so conexao() waits for the second connection instead of returning the closed
        // one.
        servidor.conexao = null;
        int outro = WsConexao.abre("127.0.0.1", servidor.getPort(), false, 2, null, false);
        assertEquals(1, abreEEspera(outro));
        // Code 1006 with no close handshake drops the link abruptly; it too must end in state 2.
        servidor.conexao().closeConnection(1006, "queda");
        espera(() -> WsConexao.estado(outro) == 2);
    }

    @Test
    public void falhasDeConexaoDaoEstado2EMotivo() throws Exception {
        int recusada = WsConexao.abre("127.0.0.1", portaLivre(), false, 1, null, false);
        assertEquals(2, abreEEspera(recusada));
        // motivo doubles as the assertion message, so a failure shows the actual text.
        assertTrue(WsConexao.motivo(recusada), WsConexao.motivo(recusada).contains("ConnectException"));

        // A bare socket acts as an HTTP server: it reads the request up to the blank line that
        // ends the headers and answers 404 instead of 101.
        try (ServerSocket http = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            Thread t = new Thread(() -> {
                try (Socket s = http.accept()) {
                    InputStream in = s.getInputStream();
                    String pedido = "";
                    while (!pedido.endsWith("\r\n\r\n")) pedido += (char) in.read();
                    s.getOutputStream().write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\n\r\n"
                            .getBytes(StandardCharsets.US_ASCII));
                    s.getOutputStream().flush();
                    // Blocks until the client sends more or closes, so this side does not close
                    // first.
                    in.read();
                } catch (Exception ignore) {
                }
            });
            t.start();
            int id = WsConexao.abre("127.0.0.1", http.getLocalPort(), false, 1, null, false);
            assertEquals(2, abreEEspera(id));
            assertEquals("proxy respondeu: HTTP/1.1 404 Not Found", WsConexao.motivo(id));
        }
    }

    private Servidor servidorTls() throws Exception {
        // The trust store the JVM was started with doubles as the server's key store, so the
        // client trusts the certificate served; both system properties must be set.
        String arquivo = System.getProperty("javax.net.ssl.trustStore");
        char[] senha = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(arquivo)) {
            ks.load(in, senha);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, senha);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        Servidor s = new Servidor();
        s.setWebSocketFactory(new DefaultSSLWebSocketServerFactory(ctx));
        return s.liga();
    }

    @Test
    public void webSocketSeguroEcoaPingEFecha() throws Exception {
        servidor = servidorTls();
        // Connects by the name localhost, which the certificate must carry for the handshake to
        // pass.
        conversa("localhost", true);
    }

    @Test
    public void seguroRecusaNomeQueOCertificadoNaoTem() throws Exception {
        servidor = servidorTls();
        // The same server reached by address: the name check fails and motivo names
        // SSLHandshakeException.
        int id = WsConexao.abre("127.0.0.1", servidor.getPort(), true, 1, null, false);
        assertEquals(2, abreEEspera(id));
        assertTrue(WsConexao.motivo(id), WsConexao.motivo(id).contains("SSLHandshakeException"));
    }

    @Test
    public void tcpSubstituiWebSocketQueFalha() throws Exception {
        try (ServerSocket proxy = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            int id = WsConexao.abre("127.0.0.1", portaLivre(), false, proxy.getLocalPort(),
                    "127.0.0.1", true);
            try (Socket s = proxy.accept()) {
                assertEquals(1, abreEEspera(id));
                assertTrue(WsConexao.viaTcp(id));
                assertTrue(WsConexao.envia(id, new byte[]{1, 2, 3}));
                byte[] lido = new byte[3];
                InputStream in = s.getInputStream();
                // read may return fewer bytes than asked, so it loops until all three are in.
                for (int n = 0; n < 3; ) n += in.read(lido, n, 3 - n);
                assertArrayEquals(new byte[]{1, 2, 3}, lido);
                OutputStream out = s.getOutputStream();
                out.write(new byte[]{4, 5});
                out.flush();
                // Over TCP the bytes pass both ways with no framing or length prefix.
                assertArrayEquals(new byte[]{4, 5}, recebeAte(id, 2));
            }
            WsConexao.fecha(id);
        }
    }

    @Test
    public void semWebSocketNemTcpMotivoTemAsDuasFalhas() throws Exception {
        // Both ports refuse, so motivo joins the two failures with " | ", WebSocket first.
        int id = WsConexao.abre("127.0.0.1", portaLivre(), false, portaLivre(), "127.0.0.1", true);
        assertEquals(2, abreEEspera(id));
        String motivo = WsConexao.motivo(id);
        assertTrue(motivo, motivo.startsWith("WebSocket: ConnectException")
                && motivo.contains(" | TCP: ConnectException"));
        assertFalse(WsConexao.viaTcp(id));
    }

    @Test
    public void mensagensGanhamTamanhoNaFrente() throws Exception {
        servidor = new Servidor().liga();
        // abreMensagens puts each received message's length in front of it as two big-endian
        // bytes.
        int id = WsConexao.abreMensagens("127.0.0.1", servidor.getPort(), false, 3);
        assertEquals(1, abreEEspera(id));
        byte[] longa = new byte[300];
        servidor.conexao().send(new byte[]{7, 8, 9});
        servidor.conexao().send(longa);
        byte[] b = recebeAte(id, 5 + 302);
        assertEquals(307, b.length);
        // Trace: length 3 gives 0, 3 before 7, 8, 9; 300 is 0x012C, giving 0x01, 0x2C; the total
        // is 5 + 302 = 307.
        assertArrayEquals(new byte[]{0, 3, 7, 8, 9, 0x01, 0x2C}, Arrays.copyOf(b, 7));
        // A message too long for the 2-byte length is dropped, and the next one reads whole.
        servidor.conexao().send(new byte[70000]);
        // 70000 is over 65535, the most two bytes can hold; had it been queued, this read would
        // not begin 0, 1, 1.
        servidor.conexao().send(new byte[]{1});
        assertArrayEquals(new byte[]{0, 1, 1}, recebeAte(id, 3));
        WsConexao.fecha(id);
    }

    @Test
    public void mensagensSaoDescartadasComMaisDe256KiBEsperando() throws Exception {
        servidor = new Servidor().liga();
        int id = WsConexao.abreMensagens("127.0.0.1", servidor.getPort(), false, 4);
        assertEquals(1, abreEEspera(id));
        // Five of 60000 (plus prefixes) pass 256 KiB; the sixth is dropped.
        for (int i = 0; i < 6; i++) servidor.conexao().send(new byte[60000]);
        // The pong comes after the reader has handled every earlier frame.
        servidor.conexao().sendPing();
        espera(() -> servidor.pongs == 1);
        // Four queued messages make 240008 bytes, under 262144, so the fifth still goes in and
        // brings the total to 300010; recebe returns all of it in one call.
        assertEquals(5 * 60002, WsConexao.recebe(id).length);
        servidor.conexao().send(new byte[]{1});
        assertArrayEquals(new byte[]{0, 1, 1}, recebeAte(id, 3));
        WsConexao.fecha(id);
    }

    @Test
    public void quadroAcimaDe1MiBEncerraAConexao() throws Exception {
        servidor = new Servidor().liga();
        int id = WsConexao.abre("127.0.0.1", servidor.getPort(), false, 5, null, false);
        assertEquals(1, abreEEspera(id));
        // 1048577 bytes, one over 1 MiB: the connection ends and nothing of the frame reaches
        // recebe.
        servidor.conexao().send(new byte[1024 * 1024 + 1]);
        espera(() -> WsConexao.estado(id) == 2);
        assertNull(WsConexao.recebe(id));
    }
}
