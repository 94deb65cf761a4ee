/*
 * Stand-in for the mail service, which no machine here reaches. Plain HTTP on 127.0.0.1, with the
 * JDK's HTTP server: the provider list (stubs/server/providers.json, its URLs pointing back at this
 * server) signed as CMS with the stand-in's "O=Post CH AG" signer key and plain, and each
 * provider's login check, which answers 200 to the accounts it was given and 403 to anyone else.
 */
package mailservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

public class MailServiceStandIn {

    public static final Path DIRECTORY = Paths.get("stubs", "server");
    private static final char[] KEY_STORE_PASSWORD = "changeit".toCharArray();

    private final HttpServer server;
    private final Map<String, String> accounts;
    private final byte[] providers;
    private final byte[] signedProviders;

    /**
     * Starts serving on 127.0.0.1 at the given port (0 for any free one); accounts maps each email
     * to its password.
     */
    public MailServiceStandIn(int port, Map<String, String> accounts) throws Exception {
        this.accounts = accounts;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        String list = new String(Files.readAllBytes(DIRECTORY.resolve("providers.json")), StandardCharsets.UTF_8);
        providers = list.replace("http://stand-in", getUrl()).getBytes(StandardCharsets.UTF_8);
        signedProviders = sign(providers, DIRECTORY.resolve("signer.p12"));
        server.createContext("/", this::handle);
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * The content, signed as CMS SignedData with the key and certificate chain of the given PKCS12
     * store; the chain goes into the CMS.
     */
    public static byte[] sign(byte[] content, Path keyStorePath) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keyStorePath)) {
            keyStore.load(in, KEY_STORE_PASSWORD);
        }
        String alias = "signer";
        Certificate[] chain = keyStore.getCertificateChain(alias);
        CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
        generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build((PrivateKey) keyStore.getKey(alias, KEY_STORE_PASSWORD)),
                        (X509Certificate) chain[0]));
        generator.addCertificates(new JcaCertStore(Arrays.asList(chain)));
        return generator.generate(new CMSProcessableByteArray(content), true).getEncoded();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/rs/provider/v1/providers/incamail-providers.p7")) {
            respond(exchange, 200, signedProviders);
        } else if (path.equals("/static/incamail-providers.json")) {
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            respond(exchange, 200, providers);
        } else if (path.endsWith("/rs/user/v1/valid")) {
            respond(exchange, isAccount(exchange.getRequestHeaders().getFirst("Authorization")) ? 200 : 403, new byte[0]);
        } else {
            respond(exchange, 404, new byte[0]);
        }
    }

    private boolean isAccount(String authorization) {
        if (authorization == null || !authorization.startsWith("Basic ")) {
            return false;
        }
        String[] userAndPassword = new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8).split(":", 2);
        return userAndPassword.length == 2 && userAndPassword[1].equals(accounts.get(userAndPassword[0]));
    }

    private static void respond(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * Serves until stopped: arguments are the port, then accounts as email:password.
     */
    public static void main(String[] args) throws Exception {
        Map<String, String> accounts = new HashMap<>();
        for (String account : Arrays.copyOfRange(args, 1, args.length)) {
            accounts.put(account.substring(0, account.indexOf(':')), account.substring(account.indexOf(':') + 1));
        }
        System.out.println("Mail service stand-in at " + new MailServiceStandIn(Integer.parseInt(args[0]), accounts).getUrl());
    }
}
