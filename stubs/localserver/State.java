/*
 * Part of the stand-in for the app's REST servers (see LocalServer): everything the servers keep, in memory.
 * Licence expiries start at 0 (none) and only a test's own call (setLicenseExpiry) sets them; so do key-server
 * access (grantKeyServerAccess) and certificates (grantKeyServerCertificate).
 */
package localserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

public final class State {

    /** One account of the account server. */
    public static final class Account {
        public final String uid;
        public final String email;
        public final String sipAccount;
        String userToken;
        String role = "r2";
        String accessToken;
        String refreshToken;
        long accessExpiry;
        String publicKey;
        String appPlatform = "";
        String appVersion = "";
        String password;
        String alias = "";
        String deviceToken;
        String fakeModeDeviceToken;
        String pendingChallenge;
        String pendingChallengeId;
        String registrationToken;
        String registrationChallenge;
        boolean registrationComplete;
        int avatarIdx = 1;
        long licenseExpiry;
        /** the account server issues this account key-server certificates; only grantKeyServerCertificate sets it. */
        boolean keyServerCertificate;
        String reOobePin;
        int reOobePinTries;
        boolean pinEula;
        String softKey;
        /** r2 keys by name: {name, pub, data, sname, spub, sdata}. */
        final Map<String, Map<String, Object>> keys = new LinkedHashMap<>();
        /** contact uid -> time (s) it was added. */
        final Map<String, Long> contacts = new LinkedHashMap<>();
        final List<Map<String, Object>> logs = new ArrayList<>();
        final List<Map<String, Object>> phoneCalls = new ArrayList<>();
        final List<Map<String, Object>> recharges = new ArrayList<>();
        final List<String> vipAccounts = new ArrayList<>();
        final List<String> invitations = new ArrayList<>();
        /** wallet balances by coin name. */
        final Map<String, Double> balances = new TreeMap<>();
        final List<String> avatarFiles = new ArrayList<>();
        String avatarFile;
        String walletAddress;
        String walletToken;
        /** coins the hd wallet holds an address for: the first at its init, the others added one by one. */
        final Set<String> walletCoins = new LinkedHashSet<>();
        String bindMode = "";
        String rr2Alias = "";
        String premiumPolicy = "";
        boolean premiumNoticeConfirmed;
        /** premium tickets held (months); they enter only through grantTickets, as a purchase would. */
        int tickets;
        /** all premium tickets grantTickets gave, which the premium notice tells as upgrade_tickets. */
        int ticketsGranted;
        /** whether the account ever redeemed months of its tickets (ever_month_redeem). */
        boolean monthRedeemed;
        /** RR2 creators' tickets held: {rr2 (the creator's e-mail), type, sub_type, counts}; they enter only through grantRR2Tickets. */
        final List<Map<String, Object>> rr2Tickets = new ArrayList<>();
        /** smaller per-account records: twitter profile, wallet shares, quotas, bind ids. */
        final Map<String, Object> extra = new LinkedHashMap<>();
        long createdAt = now();

        Account(String uid, String email, String sipAccount) {
            this.uid = uid;
            this.email = email;
            this.sipAccount = sipAccount;
        }

        /** What the servers answer as keyValid: a key was registered and the domain admin has not revoked it. */
        boolean keyValid() {
            return publicKey != null && !extra.containsKey("keyRevoked");
        }

        public String domain() {
            int at = email.indexOf('@');
            return at < 0 ? "" : email.substring(at + 1);
        }
    }

    String baseUrl = "";
    final Map<String, Account> accountsByUid = new LinkedHashMap<>();
    /** user tokens (invitations) not yet used: token -> e-mail. */
    final Map<String, String> userTokens = new HashMap<>();
    /** pushes queued for an account (sip account or e-mail) until it fetches them. */
    final Map<String, List<Map<String, Object>>> pushes = new HashMap<>();
    /** credit transfers (account credit) and wallet transactions, newest last. */
    final List<Map<String, Object>> transfers = new ArrayList<>();
    final List<Map<String, Object>> walletTx = new ArrayList<>();
    final Map<String, Map<String, Object>> qrcodes = new LinkedHashMap<>();
    final Map<String, Map<String, Object>> conCalls = new LinkedHashMap<>();
    final Map<Integer, Map<String, Object>> stores = new LinkedHashMap<>();
    /** commodities held, by commodity_list_id: {owner, category, type, sub_type, counts, ...}. */
    final Map<Integer, Map<String, Object>> commodities = new LinkedHashMap<>();
    /** r2 box transactions (commodity transfers, redeems, swaps, exchanges), newest last. */
    final List<Map<String, Object>> boxHistory = new ArrayList<>();
    /** premium ticket transfers by transaction id. */
    final Map<String, Map<String, Object>> ticketTransfers = new LinkedHashMap<>();
    final Map<String, Map<String, Object>> files = new LinkedHashMap<>();
    /** Google Drive (DriveEndpoints): file id -> {id, name, mimeType, parents, appProperties, modifiedTime, owner, content}. */
    final Map<String, Map<String, Object>> drive = new LinkedHashMap<>();
    /** Drive's resumable uploads under way: upload id -> the new file's metadata, and the bytes so far. */
    final Map<String, Map<String, Object>> driveUploads = new HashMap<>();
    final Map<String, Map<String, Object>> groups = new LinkedHashMap<>();
    final Map<Integer, Map<String, Object>> bulletins = new LinkedHashMap<>();
    final Map<String, List<String>> fans = new HashMap<>();
    final Map<String, Map<String, Object>> rooms = new LinkedHashMap<>();
    final Map<String, Map<String, Object>> authRequests = new LinkedHashMap<>();
    final Map<String, List<String>> channels = new LinkedHashMap<>();
    /** string tables: lang -> (key -> text). */
    final Map<String, Map<String, String>> stringTables = new HashMap<>();
    /** version levels: platform + "/" + stage -> {minimum, target}. */
    final Map<String, String[]> versionLevels = new HashMap<>();
    /** domains licensed for the key server; only grantKeyServerAccess adds one. */
    final Set<String> keyServerDomains = new LinkedHashSet<>();
    /** domain -> {private, public} key pair of the domain. */
    final Map<String, String[]> domainKeys = new HashMap<>();
    /** key server: account -> {session private key, session public key}, and the saved host keys. */
    final Map<String, String[]> keyServerSessions = new HashMap<>();
    final Map<String, String[]> keyServerHostKeys = new HashMap<>();
    final byte[] keyServerStorageKey = Crypto.unhex(Crypto.randomHex(32));
    /** the account server's key for key-server certificates, which the key server checks. */
    final byte[] certificateKey = Crypto.unhex(Crypto.randomHex(32));
    /** coin name, as the app sends it -> {decimals, fee, rate to USD}. */
    final Map<String, double[]> coins = new LinkedHashMap<>();
    /** currency (the app's currency list) -> units of it for one USD. */
    final Map<String, Double> fiatPerUsd = new LinkedHashMap<>();
    final AtomicInteger ids = new AtomicInteger(1);
    /** NFT swaps settled so far: the clearance order the chain has reached. */
    int swapsOnChain;

    State() {
        coins.put("TT", new double[]{2, 0, 1});
        coins.put("USDT-trc20", new double[]{6, 1, 1});
        coins.put("X Point", new double[]{0, 1, 1});
        coins.put("ETH", new double[]{18, 0.001, 2000});
        String[] fiat = {"CNY", "GBP", "HKD", "IDR", "INR", "JPY", "KRW", "MMK", "MYR", "PHP", "RUB", "SGD", "THB", "TWD", "USD", "VND", "EUR"};
        double[] perUsd = {7.2, 0.79, 7.8, 15700, 83, 150, 1330, 2100, 4.7, 56, 90, 1.35, 36, 32, 1, 24500, 0.92};
        for (int i = 0; i < fiat.length; i++) fiatPerUsd.put(fiat[i], perUsd[i]);
    }

    // ---- calls a test (or another stand-in) makes itself ----

    /** Sets an account's licence expiry (ms since 1970); no HTTP call can. */
    public synchronized void setLicenseExpiry(String account, long expiryMillis) {
        Account a = find(account);
        if (a == null) throw new IllegalArgumentException("unknown account " + account);
        a.licenseExpiry = expiryMillis;
    }

    public synchronized long licenseExpiry(String account) {
        Account a = find(account);
        if (a == null) throw new IllegalArgumentException("unknown account " + account);
        return a.licenseExpiry;
    }

    /** The vendor licenses a domain for the key server; its entrance then gives key-server access. No HTTP call can. */
    public synchronized void grantKeyServerAccess(String domain) {
        keyServerDomains.add(domain.toLowerCase(Locale.ROOT));
    }

    /**
     * The vendor licenses an account (an e-mail; the account is created if new) for key-server certificates, which the
     * account server then issues; no HTTP call can.
     */
    public synchronized void grantKeyServerCertificate(String email) {
        findOrCreate(email).keyServerCertificate = true;
    }

    /** The domain admin revokes an account's key (its console is not stood in); the account then reads keyValid false. */
    public synchronized void revokeKey(String account) {
        Account a = find(account);
        if (a == null) throw new IllegalArgumentException("unknown account " + account);
        a.extra.put("keyRevoked", true);
    }

    /** The domain admin gives an account's node of the domain's v2 tree its quota (its console is not stood in). */
    public synchronized void setV2Quota(String account, int quota) {
        Account a = find(account);
        if (a == null) throw new IllegalArgumentException("unknown account " + account);
        a.extra.put("v2quota", quota);
    }

    /**
     * The vendor makes an account a creator (role rr2), as its console does; no HTTP call can. The app learns it from
     * the answers that carry is_RR2 (kyc status, create permission, rr2 info).
     */
    public synchronized void makeCreator(String account) {
        Account a = find(account);
        if (a == null) throw new IllegalArgumentException("unknown account " + account);
        a.role = "rr2";
    }

    /** Gives an account premium tickets, as a purchase would; no HTTP call can. */
    public synchronized void grantTickets(String account, int months) {
        Account a = find(account);
        if (a == null) throw new IllegalArgumentException("unknown account " + account);
        a.tickets += months;
        a.ticketsGranted += months;
    }

    /**
     * An RR2 creator issues (sells) tickets of a type and sub type to a fan, as a purchase on its store would; no HTTP
     * call can. selfRedeem: whether the creator's store lets its fans redeem its tickets themselves.
     */
    public synchronized void grantRR2Tickets(String fan, String creator, String type, String subType, int counts, boolean selfRedeem) {
        Account a = find(fan), r = find(creator);
        if (a == null || r == null) throw new IllegalArgumentException("unknown account");
        r.extra.put("selfRedeem", selfRedeem);
        rr2Held(a, r.email, type, subType, true).merge("counts", counts, (x, y) -> (Integer) x + (Integer) y);
    }

    /** A fan's held tickets of a creator's type and sub type; null if none, unless create. */
    static Map<String, Object> rr2Held(Account fan, String creator, String type, String subType, boolean create) {
        for (Map<String, Object> t : fan.rr2Tickets) {
            if (t.get("rr2").equals(creator) && t.get("type").equals(type) && t.get("sub_type").equals(subType)) return t;
        }
        if (!create) return null;
        Map<String, Object> t = new LinkedHashMap<>(Map.of("rr2", creator, "type", type, "sub_type", subType, "counts", 0));
        fan.rr2Tickets.add(t);
        return t;
    }

    /**
     * Gives an account a commodity of a store (category, type, sub type, counts), as a completed purchase
     * would; no HTTP call can (buy-start only hands out a payment page). Returns its commodity_list_id.
     */
    public synchronized int grantCommodity(String account, String category, String type, String subType, int counts) {
        Account a = find(account);
        if (a == null) throw new IllegalArgumentException("unknown account " + account);
        int id = nextId();
        commodities.put(id, CommerceEndpoints.commodity(id, a.email, category, type, subType, counts));
        return id;
    }

    /** Issues a scratch card of premium tickets out of an issuer's held tickets; returns the card's PIN. */
    public synchronized String issueScratchCard(String issuer, int months) {
        Account a = find(issuer);
        if (a == null || a.tickets < months || months <= 0) throw new IllegalArgumentException("not enough tickets held");
        a.tickets -= months;
        String pin = Crypto.randomHex(8);
        qrcodes.put(pin, new LinkedHashMap<>(Map.of("id", pin, "type", "scratch", "owner", a.email, "credit", months,
                "expiry", now() + 365L * 86400, "status", "open")));
        return pin;
    }

    /** Creates an invitation user token for an e-mail and returns it. */
    public synchronized String createUserToken(String email) {
        String token = UUID.randomUUID().toString(); // the app takes a user token in UUID form only
        userTokens.put(token, email.toLowerCase(Locale.ROOT));
        return token;
    }

    /** Issues a re-setup PIN for an account, as a VIP's invitation-recovery-pin does; the account is created if new. */
    public synchronized String issueReOobePin(String email) {
        Account a = findOrCreate(email);
        a.reOobePin = String.format("%06d", Crypto.RANDOM.nextInt(1000000));
        a.reOobePinTries = 0;
        return a.reOobePin;
    }

    /** Sets the version levels that api/APILevelVersionV2 answers for a platform and stage. */
    public synchronized void setVersionLevels(String platform, String stage, String minimum, String target) {
        versionLevels.put(platform + "/" + stage, new String[]{minimum, target});
    }

    public synchronized void putString(String lang, String key, String text) {
        stringTables.computeIfAbsent(lang, k -> new TreeMap<>()).put(key, text);
    }

    /** Credits a wallet balance, as a deposit from outside would. */
    public synchronized void deposit(String account, String coin, double amount) {
        Account a = find(account);
        if (a == null) throw new IllegalArgumentException("unknown account " + account);
        a.balances.merge(coin, amount, Double::sum);
    }

    /**
     * The account's V2 org gives its bound wallet an X Point address beside its coins, as the org's admin does; no
     * HTTP call of the app can.
     */
    public synchronized void giveV2Wallet(String account) {
        Account a = find(account);
        if (a == null || a.walletCoins.isEmpty()) throw new IllegalArgumentException("no bound wallet for " + account);
        a.walletCoins.add("X Point");
    }

    /**
     * Confirms a pending e-mail binding of an account's wallet, as the link in the verification mail would; no HTTP
     * call can. Returns whether one was pending.
     */
    public synchronized boolean confirmWalletMail(String account) {
        Account a = find(account);
        if (a == null) throw new IllegalArgumentException("unknown account " + account);
        boolean found = false;
        for (Map.Entry<String, Object> e : a.extra.entrySet()) {
            if (e.getKey().startsWith("bind:") && "start".equals(((Map<?, ?>) e.getValue()).get("status"))) {
                @SuppressWarnings("unchecked") Map<String, Object> binding = (Map<String, Object>) e.getValue();
                binding.put("status", "active");
                binding.put("phase2_token", Crypto.randomHex(16));
                found = true;
            }
        }
        return found;
    }

    /** Takes the pushes queued for an account (sip account, uid or e-mail), oldest first. */
    public synchronized List<Map<String, Object>> takePushes(String account) {
        Account a = find(account);
        List<Map<String, Object>> out = new ArrayList<>();
        for (String k : a == null ? new String[]{account} : new String[]{a.sipAccount, a.email, a.uid}) {
            List<Map<String, Object>> q = pushes.remove(k);
            if (q != null) out.addAll(q);
        }
        return out;
    }

    /**
     * A web service asks the account for a second factor (the service's own server is not stood in): the request
     * waits for the account's answer and goes to its phone as the approve-request push. Returns the request's id.
     */
    public synchronized String request2fa(String account, String service) {
        Account a = find(account);
        if (a == null) throw new IllegalArgumentException("unknown account " + account);
        String authId = UUID.randomUUID().toString();
        Map<String, Object> approve = new LinkedHashMap<>();
        approve.put("authId", authId);
        approve.put("otp", Crypto.randomHex(16));
        approve.put("service", service);
        approve.put("domain", a.domain());
        approve.put("ikey", service);
        Map<String, Object> request = new LinkedHashMap<>(approve);
        request.put("account", a.email);
        request.put("status", "pending");
        authRequests.put(authId, request);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("cmd", "ext_ruby_2fa_approve_request");
        data.put("type", service);
        data.put("authApprove", LocalServer.GSON.toJson(approve));
        Map<String, Object> message = new LinkedHashMap<>();
        message.put("from", a.sipAccount);
        message.put("to", a.sipAccount);
        message.put("id", UUID.randomUUID().toString());
        message.put("type", "req");
        message.put("code", "msg");
        message.put("data", LocalServer.GSON.toJson(data));
        push(a.sipAccount, message);
        return authId;
    }

    /** An auth request's state: pending, approved, rejected, or refused with the error the phone gave. */
    public synchronized String authStatus(String authId) {
        return String.valueOf(authRequests.get(authId).get("status"));
    }

    /** The names of the files an account put in the file slots, oldest first. */
    public synchronized List<String> fileNames(String account) {
        Account a = find(account);
        List<String> out = new ArrayList<>();
        for (Map<String, Object> f : files.values()) if (a != null && a.email.equals(f.get("owner"))) out.add((String) f.get("file_name"));
        return out;
    }

    /** The names of the files and folders in the Drive stand-in, oldest first. */
    public synchronized List<String> driveNames() {
        List<String> out = new ArrayList<>();
        for (Map<String, Object> f : drive.values()) out.add((String) f.get("name"));
        return out;
    }

    public synchronized Account account(String key) {
        return find(key);
    }

    // ---- helpers for the endpoints ----

    Account find(String key) {
        if (key == null || key.isEmpty()) return null;
        Account a = accountsByUid.get(key);
        if (a != null) return a;
        for (Account x : accountsByUid.values()) {
            if (x.email.equalsIgnoreCase(key) || key.equals(x.sipAccount) || key.equals(x.userToken)) return x;
        }
        return null;
    }

    /** The account whose registration (sign-up or re-setup) runs under this token, or null. */
    Account byRegistrationToken(String token) {
        for (Account x : accountsByUid.values()) {
            if (token.equals(x.registrationToken)) return x;
        }
        return null;
    }

    Account findOrCreate(String email) {
        Account a = find(email);
        if (a == null) {
            // 64 characters, as the cloud's uids: a file header keeps each recipient's uid in a 64-byte slot
            String uid = Crypto.randomHex(32);
            // the app keeps an account's e-mail as its VoIP (sip) account: registerTokenByExtMessage sets both from one value
            a = new Account(uid, email.toLowerCase(Locale.ROOT), email.toLowerCase(Locale.ROOT));
            accountsByUid.put(uid, a);
        }
        return a;
    }

    String[] domainKey(String domain) {
        return domainKeys.computeIfAbsent(domain, d -> Crypto.newKeyPair());
    }

    void push(String to, Map<String, Object> message) {
        pushes.computeIfAbsent(to, k -> new ArrayList<>()).add(message);
    }

    boolean licensed(Account a) {
        return a != null && a.licenseExpiry > System.currentTimeMillis();
    }

    int nextId() {
        return ids.getAndIncrement();
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }
}
