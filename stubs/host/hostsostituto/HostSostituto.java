/*
 * Sostituto dell'host dell'app (il server reale non è disponibile): un piccolo server HTTP del
 * JDK che calcola ogni risposta dai file di stubs/host/dati e dal proprio stato (clienti, card,
 * sessioni). Risponde anche come server delle licenze, rifiutando sempre.
 */
package hostsostituto;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class HostSostituto {

    public static final int PORTA = 8089;
    public static final String BASE = "http://127.0.0.1:" + PORTA;
    static final int BLOCCO = 3;

    public static class Utente {
        public String login, password, email, telefono, facebookId, nome, cognome, tipo;
        public List<String> preferiti = new ArrayList<>();
    }

    public static class Carta {
        public String codice, login, virtuale, dataP, dataR, urlF, urlR, formati;
        public int saldoP, saldoR;
    }

    private static HostSostituto istanza;

    private final HttpServer server;
    private final Path dati;
    private final Map<String, Integer> chiamate = new HashMap<>();
    private final Map<String, String> sessioni = new HashMap<>();
    private Map<String, String> config, registrazione;
    private List<String[]> loginList, pdv, aiuto, campi;
    private Map<String, Utente> utenti;
    private Map<String, Carta> carte;

    private HostSostituto(Path dati) throws IOException {
        this.dati = dati;
        carica();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORTA), 0);
        server.createContext("/", this::gestisci);
        server.start();
    }

    /** Avvia il server, o lo riporta ai dati dei file se è già avviato. */
    public static synchronized HostSostituto avvia() throws IOException {
        if (istanza == null) {
            istanza = new HostSostituto(Paths.get(System.getProperty("host.dati", "stubs/host/dati")));
        } else {
            istanza.carica();
        }
        return istanza;
    }

    /** Ferma il server: le chiamate dell'app non trovano più l'host. */
    public static synchronized void ferma() {
        if (istanza != null) {
            istanza.server.stop(0);
            istanza = null;
        }
    }

    public static void main(String[] args) throws IOException {
        avvia();
        System.out.println("Host sostituto su " + BASE);
    }

    public synchronized Carta carta(String codice) {
        return carte.get(codice);
    }

    public synchronized Utente utente(String login) {
        return utenti.get(login);
    }

    public synchronized int chiamate(String codice) {
        return chiamate.getOrDefault(codice, 0);
    }

    private synchronized void carica() throws IOException {
        chiamate.clear();
        sessioni.clear();
        config = proprieta("config.txt");
        registrazione = proprieta("registrazione.txt");
        loginList = righe("loginlist.txt");
        pdv = righe("pdv.txt");
        aiuto = righe("aiuto.txt");
        campi = righe("campi.txt");
        utenti = new LinkedHashMap<>();
        for (String[] r : righe("utenti.txt")) {
            Utente u = new Utente();
            u.login = r[0]; u.password = r[1]; u.email = r[2]; u.telefono = r[3]; u.facebookId = r[4];
            u.nome = r[5]; u.cognome = r[6]; u.tipo = r[7];
            u.preferiti.addAll(Arrays.asList(r[8].split(",")));
            utenti.put(u.login, u);
        }
        carte = new LinkedHashMap<>();
        for (String[] r : righe("carte.txt")) {
            Carta c = new Carta();
            c.codice = r[0]; c.login = r[1]; c.virtuale = r[2]; c.saldoP = Integer.parseInt(r[3]);
            c.saldoR = Integer.parseInt(r[4]); c.dataP = r[5]; c.dataR = r[6]; c.urlF = r[7]; c.urlR = r[8];
            c.formati = r[9];
            carte.put(c.codice, c);
        }
    }

    private List<String[]> righe(String file) throws IOException {
        List<String[]> out = new ArrayList<>();
        for (String riga : Files.readAllLines(dati.resolve(file), StandardCharsets.UTF_8)) {
            if (!riga.startsWith("#") && !riga.trim().isEmpty()) {
                out.add(riga.split("\\|", -1));
            }
        }
        return out;
    }

    private Map<String, String> proprieta(String file) throws IOException {
        Map<String, String> out = new LinkedHashMap<>();
        for (String riga : Files.readAllLines(dati.resolve(file), StandardCharsets.UTF_8)) {
            if (!riga.startsWith("#") && riga.contains("=")) {
                out.put(riga.substring(0, riga.indexOf('=')), riga.substring(riga.indexOf('=') + 1));
            }
        }
        return out;
    }

    private void gestisci(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] corpo;
        int stato = 200;
        String tipo = "text/xml; charset=UTF-8";
        if (path.equals("/host")) {
            corpo = rispondi(modulo(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))).getBytes(StandardCharsets.UTF_8);
        } else if (path.equals("/licenza")) {
            synchronized (this) {
                chiamate.merge("LICENZA", 1, Integer::sum);
            }
            corpo = "KO".getBytes(StandardCharsets.UTF_8);
            tipo = "text/plain";
        } else if (path.startsWith("/immagini/") && Files.isRegularFile(dati.resolve(path.substring(1)))) {
            corpo = Files.readAllBytes(dati.resolve(path.substring(1)));
            tipo = "image/png";
        } else {
            corpo = new byte[0];
            stato = 404;
        }
        ex.getResponseHeaders().set("Content-Type", tipo);
        ex.sendResponseHeaders(stato, corpo.length == 0 ? -1 : corpo.length);
        OutputStream out = ex.getResponseBody();
        out.write(corpo);
        out.close();
    }

    private static Map<String, String> modulo(String corpo) {
        Map<String, String> f = new HashMap<>();
        for (String coppia : corpo.split("&")) {
            int i = coppia.indexOf('=');
            if (i > 0) {
                f.put(URLDecoder.decode(coppia.substring(0, i), StandardCharsets.UTF_8),
                        URLDecoder.decode(coppia.substring(i + 1), StandardCharsets.UTF_8));
            }
        }
        return f;
    }

    public synchronized String rispondi(Map<String, String> f) {
        String codice = f.getOrDefault("codice", "");
        chiamate.merge(codice, 1, Integer::sum);
        Xml x = new Xml();
        Utente u = utenteDi(f);
        switch (codice) {
            case "APPCONFIG": return appConfig(x);
            case "LOGIN": return login(x, f);
            case "FORGOTPWD": return recuperaPassword(x, f.getOrDefault("v01", ""));
            case "HELPLIST": return aiuto(x);
            case "CARDSALDO": return u == null ? x.rifiuta("Sessione scaduta: accedi di nuovo") : carte(x, u);
            case "CARDADD": return u == null ? x.rifiuta("Sessione scaduta: accedi di nuovo") : aggiungiCarta(x, u, f);
            case "PUSHREG": return u == null ? x.rifiuta("Sessione scaduta: accedi di nuovo") : x.ok().fine();
            case "PDVLIST": return puntiVendita(x, u, f);
            case "SIGNUPLIST": return moduloRegistrazione(x, f.getOrDefault("v01", ""));
            case "SIGNUPREG": return registra(x, f);
            default: return x.erroreHost("-3", "Funzione non disponibile: " + codice);
        }
    }

    private Utente utenteDi(Map<String, String> f) {
        Utente u = utenti.get(f.getOrDefault("pref_login", ""));
        if (u != null && u.password.equals(f.get("pref_password"))) {
            return u;
        }
        String login = sessioni.get(f.getOrDefault("installationid", ""));
        return login == null ? null : utenti.get(login);
    }

    private String appConfig(Xml x) {
        x.ok();
        for (Map.Entry<String, String> e : config.entrySet()) {
            x.tag("AD_" + e.getKey(), e.getValue());
        }
        x.contatori(loginList.size(), 1, 1, loginList.size()).apri("AD_ArrayOf_loginlist");
        String[] tag = {"sezcodice", "seztitolo", "codice", "titolo1", "titolo2", "icona", "offline",
                "param01", "param02", "param03", "param04", "param05"};
        for (String[] r : loginList) {
            x.apri("AD_elemento");
            for (int i = 0; i < tag.length; i++) {
                x.tag("AD_" + tag[i], r[i]);
            }
            x.chiudi("AD_elemento");
        }
        return x.chiudi("AD_ArrayOf_loginlist").fine();
    }

    private String login(Xml x, Map<String, String> f) {
        String v01 = f.getOrDefault("v01", "");
        Utente u = null;
        switch (f.getOrDefault("v03", "01")) {
            case "02":
                for (Utente c : utenti.values()) {
                    if (!v01.isEmpty() && v01.equals(c.facebookId)) u = c;
                }
                if (u == null) return x.rifiuta("Account Facebook non associato a nessun cliente");
                break;
            case "04":
            case "07":
                Carta carta = carte.get(v01);
                if (carta == null || carta.login.isEmpty()) return x.rifiuta("Codice card non valido");
                u = utenti.get(carta.login);
                break;
            default:
                for (Utente c : utenti.values()) {
                    if ((c.login.equalsIgnoreCase(v01) || c.email.equalsIgnoreCase(v01)) && c.password.equals(f.get("v02"))) u = c;
                }
                if (u == null) return x.rifiuta("Utente o password non validi");
        }
        sessioni.put(f.getOrDefault("installationid", ""), u.login);
        return carte(x, u);
    }

    private String recuperaPassword(Xml x, String indirizzo) {
        for (Utente u : utenti.values()) {
            if (!indirizzo.isEmpty() && (u.email.equalsIgnoreCase(indirizzo) || u.telefono.equals(indirizzo))) {
                return x.ok().tag("AD_esito", "Password inviata")
                        .tag("AD_messaggio", "Abbiamo inviato la password a " + indirizzo).fine();
            }
        }
        return x.rifiuta("Nessun cliente registrato con " + indirizzo);
    }

    private String aiuto(Xml x) {
        x.ok().contatori(aiuto.size(), 1, 1, aiuto.size()).apri("AD_ArrayOf_helplist");
        for (String[] r : aiuto) {
            x.apri("AD_voce").tag("AD_codice", r[0]).tag("AD_titolo", r[1]).tag("AD_immagine", url(r[2]))
                    .tag("AD_ambito", r[3]).chiudi("AD_voce");
        }
        return x.chiudi("AD_ArrayOf_helplist").fine();
    }

    private String carte(Xml x, Utente u) {
        x.ok().tag("AD_servtipo", u.tipo).tag("AD_servimportovaluta", "€").tag("AD_clientecardadd", "S")
                .tag("AD_clientecardvirtadd", "S").tag("AD_clientecardphysadd", "S")
                .tag("AD_clientecardvirtaddmessaggio01", "").tag("AD_clientecardphysaddmessaggio01", "")
                .apri("AD_ArrayOf_cardlist");
        for (Carta c : carte.values()) {
            if (c.login.equals(u.login)) {
                x.apri("AD_card").tag("AD_clienteidcard", c.codice).tag("AD_clientesaldop", String.valueOf(c.saldoP))
                        .tag("AD_clientesaldor", String.valueOf(c.saldoR)).tag("AD_clientedatalastr", c.dataR)
                        .tag("AD_clientedatalastp", c.dataP).tag("AD_urlf", url(c.urlF)).tag("AD_urlr", url(c.urlR))
                        .tag("AD_cardtipocod", c.formati)
                        .tag("AD_cardvaloricod", String.join("*", Collections.nCopies(c.formati.split("\\*").length, c.codice)))
                        .tag("AD_cardmostraid", "S").tag("AD_cardtitle", c.virtuale.equals("S") ? "Card virtuale" : "Card fedeltà")
                        .tag("AD_clientevirtuale", c.virtuale).tag("AD_cardretro", "S").tag("AD_servtipo", u.tipo)
                        .chiudi("AD_card");
            }
        }
        return x.chiudi("AD_ArrayOf_cardlist").fine();
    }

    private String aggiungiCarta(Xml x, Utente u, Map<String, String> f) {
        if (f.getOrDefault("v01", "").equals("01")) {
            nuovaCarta(u.login);
        } else {
            Carta c = carte.get(f.getOrDefault("v02", "").trim().toUpperCase());
            if (c == null) return x.rifiuta("Codice card non valido");
            if (!c.login.isEmpty()) return x.rifiuta("La card è già associata a un cliente");
            c.login = u.login;
        }
        return carte(x, u);
    }

    private Carta nuovaCarta(String login) {
        Carta c = new Carta();
        c.codice = String.format("CAA00012%09d", carte.size() + 1);
        while (carte.containsKey(c.codice)) {
            c.codice = String.format("CAA00012%09d", Integer.parseInt(c.codice.substring(8)) + 1);
        }
        c.login = login; c.virtuale = "S"; c.dataP = ""; c.dataR = ""; c.urlF = ""; c.urlR = ""; c.formati = "CODE128*QRCODE";
        carte.put(c.codice, c);
        return c;
    }

    private String puntiVendita(Xml x, Utente u, Map<String, String> f) {
        if ("S".equals(f.get("v04")) && u == null) {
            return x.rifiuta("Accedi per vedere le tue cartolerie preferite");
        }
        List<String[]> lista = new ArrayList<>();
        String testo = f.getOrDefault("v02", "").toLowerCase();
        for (String[] p : pdv) {
            boolean ok = testo.isEmpty() || (p[1] + " " + p[2] + " " + p[4]).toLowerCase().contains(testo);
            for (int i = 0; i < 5; i++) {
                if ("S".equals(f.get(String.format("v%02d", i + 5))) && p[11].charAt(i) != 'S') ok = false;
            }
            if ("S".equals(f.get("v04"))) {
                ok = ok && u.preferiti.contains(p[0]);
            }
            if (ok) lista.add(p);
        }
        if ("S".equals(f.get("v03"))) {
            if (f.getOrDefault("s_lat", "").isEmpty() || f.getOrDefault("s_lon", "").isEmpty()) {
                return x.rifiuta("Posizione non disponibile");
            }
            final double lat = Double.parseDouble(f.get("s_lat")), lon = Double.parseDouble(f.get("s_lon"));
            lista.sort(Comparator.comparingDouble(p -> Math.pow(Double.parseDouble(p[8]) - lat, 2)
                    + Math.pow((Double.parseDouble(p[9]) - lon) * Math.cos(Math.toRadians(lat)), 2)));
        }
        int blocchi = Math.max(1, (lista.size() + BLOCCO - 1) / BLOCCO);
        int blocco = Math.min(Math.max(1, Integer.parseInt(f.getOrDefault("nbloc", "1"))), blocchi);
        x.ok().contatori(lista.size(), blocchi, blocco, BLOCCO).apri("AD_ArrayOf_pdvlist");
        for (String[] p : lista.subList((blocco - 1) * BLOCCO, Math.min(lista.size(), blocco * BLOCCO))) {
            x.apri("AD_pdv").tag("AD_idpdv", p[0]).tag("AD_ragsoc", p[1]).tag("AD_indirizzo", p[2])
                    .tag("AD_indirizzopercorso", p[2] + ", " + p[4]).tag("AD_cap", p[3]).tag("AD_citta", p[4])
                    .tag("AD_prov", p[5]).tag("AD_nazione", "IT").tag("AD_tel", p[6]).tag("AD_email", p[7])
                    .tag("AD_lat", p[8]).tag("AD_lon", p[9]).tag("AD_descragg", p[10])
                    .tag("AD_pref", u != null && u.preferiti.contains(p[0]) ? "S" : "N").chiudi("AD_pdv");
        }
        return x.chiudi("AD_ArrayOf_pdvlist").fine();
    }

    private String moduloRegistrazione(Xml x, String servizio) {
        if (!Arrays.asList(registrazione.get("servizi").split("\\|")).contains(servizio)) {
            return x.rifiuta("Servizio di registrazione non disponibile");
        }
        x.ok();
        for (Map.Entry<String, String> e : registrazione.entrySet()) {
            if (!e.getKey().equals("servizi") && !e.getKey().equals("autologin")) {
                x.tag("AD_" + e.getKey(), e.getValue());
            }
        }
        String[] tag = {"sezione", "seztitolo", "nome", "etichetta", "tipo", "tipoinput", "valore",
                "placeholder", "minlen", "maxlen", "opzioni", "descrizione", "obbligatorio"};
        x.apri("AD_ArrayOf_signuplist");
        for (String[] r : campi) {
            x.apri("AD_campo");
            for (int i = 0; i < tag.length; i++) {
                x.tag("AD_" + tag[i], i == 10 ? r[i].replace('/', '|') : r[i]);
            }
            x.chiudi("AD_campo");
        }
        return x.chiudi("AD_ArrayOf_signuplist").fine();
    }

    private String registra(Xml x, Map<String, String> f) {
        String servizio = f.getOrDefault("v01", "");
        if (!Arrays.asList(registrazione.get("servizi").split("\\|")).contains(servizio)) {
            return x.rifiuta("Servizio di registrazione non disponibile");
        }
        String[] nomi = f.getOrDefault("v03", "").split("\\|", -1);
        String[] valori = f.getOrDefault("v04", "").split("\\|", -1);
        Map<String, String> v = new HashMap<>();
        for (int i = 0; i < nomi.length && i < valori.length; i++) {
            v.put(nomi[i], valori[i].trim());
        }
        for (String[] c : campi) {
            if (!c[2].isEmpty() && c[12].equals("S") && v.getOrDefault(c[2], "").isEmpty()) {
                return x.rifiuta("Campo obbligatorio mancante: " + c[11]);
            }
        }
        String codice = f.getOrDefault("v02", "").trim().toUpperCase();
        Carta carta = carte.get(codice);
        if (!codice.isEmpty() && carta == null) return x.rifiuta("Codice card non valido");
        if (carta != null && !carta.login.isEmpty()) return x.rifiuta("La card è già associata a un cliente");
        String email = v.get("ANCLIENTE#EMAIL");
        for (Utente c : utenti.values()) {
            if (c.email.equalsIgnoreCase(email)) return x.rifiuta("Indirizzo e-mail già registrato");
        }
        if (pdv.stream().noneMatch(p -> p[0].equals(v.get("TBCARDPDV#IDPDV")))) {
            return x.rifiuta("Cartoleria non valida");
        }
        Utente u = new Utente();
        u.login = email; u.password = v.get("ANCLIENTE#PASSWORD"); u.email = email;
        u.telefono = v.getOrDefault("ANCLIENTE#TELEFONO", ""); u.facebookId = ""; u.nome = v.get("ANCLIENTE#NOME");
        u.cognome = v.get("ANCLIENTE#COGNOME"); u.tipo = "P"; u.preferiti.add(v.get("TBCARDPDV#IDPDV"));
        utenti.put(u.login, u);
        Carta c = carta != null ? carta : nuovaCarta(u.login);
        c.login = u.login;
        boolean auto = Arrays.asList(registrazione.get("autologin").split("\\|")).contains(servizio);
        return x.ok().tag("AD_autologin", auto ? "S" : "N").tag("AD_login", u.login).tag("AD_password", u.password)
                .tag("AD_titoloesito", "Registrazione completata")
                .tag("AD_testoesito", "Benvenuto " + u.nome + ", la tua card è " + c.codice).fine();
    }

    private static String url(String s) {
        return s.startsWith("/") ? BASE + s : s;
    }

    /** Risposta XML: HostData e ApplicationData. */
    static class Xml {
        private final StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Risposta>");

        Xml ok() {
            sb.append("<HostData><HD_stato>0</HD_stato><HD_descr></HD_descr></HostData><ApplicationData><AD_stato>0</AD_stato><AD_descr></AD_descr>");
            return this;
        }

        String rifiuta(String descr) {
            sb.append("<HostData><HD_stato>0</HD_stato><HD_descr></HD_descr></HostData><ApplicationData><AD_stato>1</AD_stato>");
            return tag("AD_descr", descr).fine();
        }

        String erroreHost(String stato, String descr) {
            sb.append("<HostData>");
            tag("HD_stato", stato).tag("HD_descr", descr);
            sb.append("</HostData></Risposta>");
            return sb.toString();
        }

        Xml contatori(int record, int blocchi, int blocco, int perBlocco) {
            return tag("AD_numrecordtot", String.valueOf(record)).tag("AD_numblocchitot", String.valueOf(blocchi))
                    .tag("AD_numblocco", String.valueOf(blocco)).tag("AD_numrecordblocco", String.valueOf(perBlocco));
        }

        Xml tag(String nome, String valore) {
            sb.append('<').append(nome).append('>').append(valore.replace("&", "&amp;").replace("<", "&lt;")
                    .replace(">", "&gt;")).append("</").append(nome).append('>');
            return this;
        }

        Xml apri(String nome) {
            sb.append('<').append(nome).append('>');
            return this;
        }

        Xml chiudi(String nome) {
            sb.append("</").append(nome).append('>');
            return this;
        }

        String fine() {
            return sb.append("</ApplicationData></Risposta>").toString();
        }
    }
}
