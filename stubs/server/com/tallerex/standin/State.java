package com.tallerex.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/** The stand-in's in-memory data: the seed catalogue plus everything the app creates. */
public class State {
    public static final String SEED = "stubs/server/seed.json";
    public static final DateTimeFormatter US = DateTimeFormatter.ofPattern("MM/dd/yyyy");
    public static final DateTimeFormatter TS = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");

    public static class Account {
        public String accountId, email, password, firstName, lastName, currency = "USD", pinCode, homeCountry = "0";
        public String paymentMethod = "", paymentMethodDetails = "", callerIdOverride = "", phone = "", refId = "";
        public String deviceToken = "", language = "", authNumber = "", accessNumber = "";
        public String accessOverrideType = "0", accessSelectionType = "0", autoRefillAmount = "0", autoRefillThreshold = "-1";
        public long userId;
        public boolean verified, alwaysDtmf, authForced, autoRefill;
        public double balance;
        public final List<String[]> authorizedClis = new ArrayList<>();
        public final Set<String> usedCoupons = new HashSet<>();
    }

    public static class Ext {
        public int number, active, directToVm;
        public String description, divert, didPoolId;
    }

    public static class Pkg {
        public String id, accountId, status, activation = "", expiration = "", finalDate = "12/31/9999", productId, loc;
        public String did = "", divert = "", divertIso3 = "", didIso3, didLocation = "", divertLocation = "", lineName = "", name, coupon;
        public String vmEmail = "", greetingUrl = "", aamUrl = "";
        public double price, balance, minutePrice;
        public int minutes, vmOptions = 1, timeToVm = 30;
        public boolean bundle, vmEnabled = true, greetingEnabled, smsSupported, smsEnabled, aamEnabled;
        public final TreeMap<Integer, Ext> extensions = new TreeMap<>();
    }

    public static class Sms { public String id, did, direction, from, to, text, time, status; }

    public static class CallRow {
        public String id, accountId, did = "", source, destination, sentCli = "", start, end, status, recordingUrl = "", voicemailUrl = "";
        public boolean incoming, voicemail;
        public int seconds;
        public double costPerMinute;
    }

    public static class CallRequest { public int id; public String accountId, destination, sendCli, callerId, type; }

    public static class Bill { public String id, accountId, date, amount, currency, type, description; }

    public static class Payment { public String id, accountId, type, method, packageId, state = "open"; public double amount; }

    public static class Code { public String phone, code, kind, accountId; public boolean used; }

    public final JsonObject seed;
    public final Map<String, String> appParams = new LinkedHashMap<>();
    public final List<Account> accounts = new ArrayList<>();
    public final List<Pkg> packages = new ArrayList<>();
    public final Map<String, Deque<String>> stock = new HashMap<>();
    public final List<Sms> sms = new ArrayList<>();
    public final List<CallRow> calls = new ArrayList<>();
    public final List<CallRequest> callRequests = new ArrayList<>();
    public final List<Bill> bills = new ArrayList<>();
    public final List<Payment> payments = new ArrayList<>();
    public final List<Code> codes = new ArrayList<>();
    public final Map<String, byte[]> media = new HashMap<>();
    public final List<String> tickets = new ArrayList<>(), userLogs = new ArrayList<>(), marketing = new ArrayList<>();
    private int seq = 1000;

    public State() throws Exception {
        seed = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(SEED)), StandardCharsets.UTF_8)).getAsJsonObject();
        for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("appParams").entrySet())
            appParams.put(e.getKey(), e.getValue().getAsString());
        for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("stock").entrySet()) {
            Deque<String> q = new ArrayDeque<>();
            for (JsonElement n : e.getValue().getAsJsonArray()) q.add(n.getAsString());
            stock.put(e.getKey(), q);
        }
    }

    public synchronized String nextId() { return String.valueOf(++seq); }

    public static String today() { return LocalDate.now().format(US); }

    public static String now() { return LocalDateTime.now(ZoneOffset.UTC).format(TS); }

    public static String digits(String s) {
        String d = s == null ? "" : s.replaceAll("[^0-9]", "");
        return d.startsWith("00") ? d.substring(2) : d;
    }

    public JsonArray list(String name) { return seed.getAsJsonArray(name); }

    public static String str(JsonObject o, String k) { return o != null && o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : ""; }

    public JsonObject find(String list, String key, String value) {
        for (JsonElement e : list(list)) if (str(e.getAsJsonObject(), key).equalsIgnoreCase(value)) return e.getAsJsonObject();
        return null;
    }

    /** A country by ISO3 or ISO2. */
    public JsonObject country(String iso) {
        JsonObject c = find("countries", "iso3", iso);
        return c != null ? c : find("countries", "iso2", iso);
    }

    /** The rate row whose prefix is the longest match of the number's digits. */
    public JsonObject rate(String number) {
        String d = digits(number);
        JsonObject best = null;
        for (JsonElement e : list("rates")) {
            String p = str(e.getAsJsonObject(), "prefix");
            if (d.startsWith(p) && (best == null || p.length() > str(best, "prefix").length())) best = e.getAsJsonObject();
        }
        return best;
    }

    public String iso3Of(String number) {
        JsonObject r = rate(number);
        return r == null ? "" : str(r, "iso3");
    }

    public Account account(String idOrEmail) {
        for (Account a : accounts)
            if (a.accountId.equals(idOrEmail) || a.email.equalsIgnoreCase(idOrEmail) || String.valueOf(a.userId).equals(idOrEmail)) return a;
        return null;
    }

    public Pkg pkg(String id) {
        for (Pkg p : packages) if (p.id.equals(id)) return p;
        return null;
    }

    public Pkg pkgByDid(String did) {
        for (Pkg p : packages) if (!p.did.isEmpty() && p.did.equals(digits(did))) return p;
        return null;
    }

    public List<Pkg> packagesOf(Account a) {
        List<Pkg> l = new ArrayList<>();
        for (Pkg p : packages) if (p.accountId.equals(a.accountId)) l.add(p);
        return l;
    }

    public Account newAccount(String email, String password, String first, String last) {
        Account a = new Account();
        a.accountId = nextId();
        a.userId = Long.parseLong(nextId());
        a.email = email;
        a.password = password;
        a.firstName = first;
        a.lastName = last;
        a.pinCode = String.valueOf(1000 + (a.userId * 7919) % 9000);
        a.balance = Double.parseDouble(appParams.getOrDefault("NewUserCreditAmount", "0"));
        JsonObject home = country(str(seed.getAsJsonObject("ipCountries"), "default"));
        a.accessNumber = bestAccessNumber(home == null ? "" : str(home, "iso3"));
        accounts.add(a);
        return a;
    }

    /** The highest-priority access number of a country, or of the whole pool when it has none. */
    public String bestAccessNumber(String iso3) {
        JsonObject best = null;
        for (int pass = 0; pass < 2 && best == null; pass++)
            for (JsonElement e : list("accessNumbers")) {
                JsonObject n = e.getAsJsonObject();
                if ((pass == 1 || str(n, "iso3").equalsIgnoreCase(iso3))
                        && (best == null || n.get("priority").getAsInt() > best.get("priority").getAsInt())) best = n;
            }
        return best == null ? "" : str(best, "short");
    }

    /** Takes a number for the location out of stock and makes the package live. False when none is left. */
    public boolean enable(Pkg p) {
        if (p.did.isEmpty()) {
            Deque<String> q = stock.get(p.loc);
            if (q == null || q.isEmpty()) return false;
            p.did = q.poll();
        }
        p.status = "Enable";
        if (p.activation.isEmpty()) p.activation = today();
        LocalDate exp = p.expiration.isEmpty() ? LocalDate.now() : LocalDate.parse(p.expiration, US);
        if (exp.isBefore(LocalDate.now())) exp = LocalDate.now();
        p.expiration = exp.plusMonths(1).format(US);
        return true;
    }

    public Bill bill(Account a, double amount, String type, String description) {
        Bill b = new Bill();
        b.id = nextId();
        b.accountId = a.accountId;
        b.date = today();
        b.amount = String.format(java.util.Locale.US, "%.2f", amount);
        b.currency = a.currency;
        b.type = type;
        b.description = description;
        bills.add(b);
        return b;
    }
}
