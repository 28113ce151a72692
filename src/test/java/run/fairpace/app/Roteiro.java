package run.fairpace.app;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;

import androidx.core.content.FileProvider;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailabilityLight;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

import run.fairpace.app.gravacao.Batimentos;
import run.fairpace.app.gravacao.GravacaoService;
import run.fairpace.app.gravacao.Ponte;
import run.fairpace.app.sistema.EnvioJob;
import run.fairpace.app.sistema.Quedas;

/**
 * Plays the Dart side's calls and the device's part against MainActivity under Robolectric, and
 * keeps, as printable lines, every reply, event and Dart call that the app sends and every activity
 * or service that it starts. One line of a script each:
 *
 * <pre>
 *   CANAL METODO [json]        a call on run.fairpace.app/CANAL, as Dart sends it; a string
 *                              "base64:..." stands for a byte[]
 *   permitir PERMISSAO...      the user grants the open permission dialog, or grants beforehand
 *   negar PERMISSAO...         the user denies it, or it stays denied
 *   gps LAT LNG [PRECISAO_M] [VELOCIDADE_MS]   a fix from the GPS provider
 *   esperar MS                 that much time passes; the loopers and the service's thread run
 *   escolher ARQUIVO...        the picker that the app opened answers with those files
 *   notificacao ACAO           the recording notification's button with that title is pressed
 *   job                        the job that the app scheduled runs
 *   bluetooth ligar|desligar   the user turns Bluetooth on or off
 *   cinta ENDERECO [NOME]      a heart-rate strap appears to the Bluetooth scan
 *   bpm N                      the strap that the app connected to sends N bpm
 *   atalho                     the user taps the app's "Correr agora" home-screen shortcut
 *   google sim|nao             the device has up-to-date Google services, or not (the default)
 *   conta EMAIL                a Google account is added to the device
 *   zipar PASTA                zips PASTA into a temporary file; later lines may use $zip
 *   servir ARQUIVO             serves the file over HTTP on 127.0.0.1; later lines may use
 *                              $url, $sha256 and $bytes
 *   # ...                      a comment
 * </pre>
 */
public final class Roteiro {
    public final MainActivity activity;
    private final ActivityController<MainActivity> controle;
    public final List<String> saida = new ArrayList<>();
    private final Application app;
    private final Map<BinaryMessenger, Integer> lidas = new IdentityHashMap<>();
    private final Map<Class<?>, ServiceController<? extends Service>> servicos = new HashMap<>();
    private ShadowActivity.PermissionsRequest pedidoRespondido;
    private int inicios;
    private final Map<String, String> valores = new HashMap<>();
    private final Map<String, BluetoothDevice> cintas = new HashMap<>();
    private final Set<BluetoothGatt> ligadas = new HashSet<>();
    private final List<BinaryMessenger> mensageiros = new ArrayList<>();

    public Roteiro() {
        this(null);
    }

    /** Starts the app with [intent], as a launcher or a shortcut would; null for the plain launcher. */
    public Roteiro(Intent intent) {
        // Static state that a test before this one may have left: Android starts each app anew.
        Ponte.servico = null;
        ServicosGoogle.disponivel = false;
        // Robolectric's credential system service never answers; the device has none, so
        // androidx.credentials takes the provider that the manifest names, as before Android 14.
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false);
        // Installed from outside a store, as a build under test is.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setInstallSourceInfo(RuntimeEnvironment.getApplication().getPackageName(), null, null);
        Ponte.iniciando = null;
        FlutterEngine.ALIVE.clear();
        Batimentos.INSTANCE.desconectar(false);
        dispositivo.Chaveiro.instalar();
        try {
            Field instalado = Quedas.class.getDeclaredField("instalado");
            instalado.setAccessible(true);
            instalado.setBoolean(null, false);
            // FileProvider keeps each authority's folders, which are new for each test.
            Field caminhos = FileProvider.class.getDeclaredField("sCache");
            caminhos.setAccessible(true);
            ((Map<?, ?>) caminhos.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        controle = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controle.get();
        app = activity.getApplication();
        dart(activity).listen(BinariaRegistros.CANAL_EVENTOS);
        assentar();
    }

    public static BinaryMessenger dart(MainActivity activity) {
        return activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
    }

    /** Runs a script file, line by line. */
    public List<String> rodar(Path arquivo) throws IOException {
        for (String linha : Files.readAllLines(arquivo)) linha(linha);
        return saida;
    }

    /** Runs one line of a script. */
    public Roteiro linha(String linha) {
        String texto = linha.trim();
        for (Map.Entry<String, String> valor : valores.entrySet()) texto = texto.replace("$" + valor.getKey(), valor.getValue());
        if (texto.isEmpty() || texto.startsWith("#")) return this;
        String[] partes = texto.split("\\s+", 3);
        switch (partes[0]) {
            case "permitir": permissao(texto.split("\\s+"), true); break;
            case "negar": permissao(texto.split("\\s+"), false); break;
            case "gps": gps(texto.split("\\s+")); break;
            case "esperar": esperar(Long.parseLong(partes[1])); break;
            case "escolher": escolher(Arrays.copyOfRange(texto.split("\\s+"), 1, texto.split("\\s+").length)); break;
            case "notificacao": notificacao(partes[1]); break;
            case "job": job(); break;
            case "atalho": atalho(); break;
            case "zipar": zipar(new File(partes[1])); break;
            case "servir": servir(new File(partes[1])); break;
            case "bluetooth":
                shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(partes[1].equals("ligar"));
                break;
            case "cinta": cinta(partes[1], partes.length > 2 ? partes[2] : null); break;
            case "bpm": bpm(Integer.parseInt(partes[1])); break;
            case "google": ServicosGoogle.disponivel = partes[1].equals("sim"); break;
            case "conta": shadowOf(AccountManager.get(app)).addAccount(new Account(partes[1], "com.google")); break;
            default:
                try {
                    chamar(partes[0], partes[1], partes.length > 2 ? valor(new JSONTokener(partes[2]).nextValue()) : null);
                } catch (JSONException e) {
                    throw new IllegalArgumentException(linha, e);
                }
        }
        assentar();
        return this;
    }

    /**
     * The device's Google services, as the script sets them (robolectric.properties registers it).
     * GoogleApiAvailability itself names androidx.fragment, which the class path lacks, so the base
     * class whose check it calls is the one shadowed.
     */
    @Implements(GoogleApiAvailabilityLight.class)
    public static final class ServicosGoogle {
        static boolean disponivel;

        @Implementation
        protected int isGooglePlayServicesAvailable(Context context, int versaoMinima) {
            return disponivel ? ConnectionResult.SUCCESS : ConnectionResult.SERVICE_MISSING;
        }
    }

    /** The Dart side calls METODO on CANAL; a headless engine that runs takes the call first. */
    public void chamar(String canal, String metodo, Object argumentos) {
        String nome = "run.fairpace.app/" + canal;
        for (FlutterEngine motor : FlutterEngine.ALIVE) {
            if (motor.getDartExecutor().getExecuted() != null
                    && motor.getDartExecutor().getBinaryMessenger().callFromDart(nome, metodo, argumentos)) return;
        }
        if (!dart(activity).callFromDart(nome, metodo, argumentos)) saida.add(canal + "." + metodo + " -> sem canal");
    }

    /** The reply to the last call of METODO, as printed. */
    public String resposta(String metodo) {
        for (int i = saida.size() - 1; i >= 0; i--) {
            if (saida.get(i).contains("." + metodo + " -> ")) return saida.get(i).substring(saida.get(i).indexOf(" -> ") + 4);
        }
        return null;
    }

    private void permissao(String[] partes, boolean concedida) {
        String[] nomes = new String[partes.length - 1];
        for (int i = 1; i < partes.length; i++) {
            nomes[i - 1] = partes[i].contains(".") ? partes[i] : "android.permission." + partes[i];
        }
        if (concedida) shadowOf(app).grantPermissions(nomes); else shadowOf(app).denyPermissions(nomes);
        ShadowActivity.PermissionsRequest pedido = shadowOf(activity).getLastRequestedPermission();
        if (pedido == null || pedido == pedidoRespondido) return;
        pedidoRespondido = pedido;
        int[] resultados = new int[pedido.requestedPermissions.length];
        for (int i = 0; i < resultados.length; i++) {
            resultados[i] = activity.checkSelfPermission(pedido.requestedPermissions[i]);
        }
        // The dialog answers through the activity-result path, which also ends the open request.
        Intent resposta = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, pedido.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, resultados);
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", pedido.requestCode,
                Activity.RESULT_OK, resposta);
    }

    private void gps(String[] partes) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(Double.parseDouble(partes[1]));
        fix.setLongitude(Double.parseDouble(partes[2]));
        if (partes.length > 3) fix.setAccuracy(Float.parseFloat(partes[3]));
        if (partes.length > 4) fix.setSpeed(Float.parseFloat(partes[4]));
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
    }

    /** Time passes a second at a time, so each tick of the service runs. */
    public Roteiro esperar(long ms) {
        for (long passado = 0; passado < ms; passado += 1000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(1000, ms - passado)));
            assentar();
        }
        return this;
    }

    private void escolher(String[] arquivos) {
        ShadowActivity.IntentForResult pedido = null;
        for (ShadowActivity.IntentForResult proximo; (proximo = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
            // Newest first; plain startActivity calls come with request code -1.
            if (pedido == null && proximo.requestCode >= 0
                    && !PackageManager.ACTION_REQUEST_PERMISSIONS.equals(proximo.intent.getAction())) pedido = proximo;
        }
        if (pedido == null) {
            saida.add("escolher -> nenhum seletor aberto");
            return;
        }
        Intent resposta = new Intent();
        for (String nome : arquivos) {
            File arquivo = new File(nome).getAbsoluteFile();
            Uri uri = Uri.parse("content://run.fairpace.roteiro/" + (inicios++) + "/" + Uri.encode(arquivo.getName()));
            shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri, () -> abrir(arquivo));
            if (resposta.getData() == null) resposta.setData(uri);
            if (resposta.getClipData() == null) resposta.setClipData(ClipData.newRawUri(nome, uri));
            else resposta.getClipData().addItem(new ClipData.Item(uri));
        }
        shadowOf(activity).callOnActivityResult(pedido.requestCode, Activity.RESULT_OK, resposta);
    }

    private static FileInputStream abrir(File arquivo) {
        try {
            return new FileInputStream(arquivo);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void notificacao(String acao) {
        NotificationManager gerente = app.getSystemService(NotificationManager.class);
        for (Notification n : shadowOf(gerente).getAllNotifications()) {
            if (n.actions == null) continue;
            for (Notification.Action botao : n.actions) {
                if (botao.title.toString().equalsIgnoreCase(acao)) {
                    try {
                        botao.actionIntent.send();
                    } catch (Exception e) {
                        throw new IllegalStateException(e);
                    }
                    return;
                }
            }
        }
        saida.add("notificacao " + acao + " -> sem botão");
    }

    private void atalho() {
        for (ShortcutInfo atalho : app.getSystemService(ShortcutManager.class).getDynamicShortcuts()) {
            controle.newIntent(atalho.getIntent());
            return;
        }
        saida.add("atalho -> nenhum publicado");
    }

    private void zipar(File pasta) {
        try {
            File zip = File.createTempFile("roteiro", ".zip");
            zip.deleteOnExit();
            try (ZipOutputStream saida = new ZipOutputStream(new FileOutputStream(zip));
                 java.util.stream.Stream<Path> arquivos = Files.walk(pasta.toPath())) {
                for (Path arquivo : (Iterable<Path>) arquivos.filter(Files::isRegularFile).sorted()::iterator) {
                    saida.putNextEntry(new ZipEntry(pasta.toPath().relativize(arquivo).toString().replace('\\', '/')));
                    Files.copy(arquivo, saida);
                }
            }
            valores.put("zip", zip.getPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void servir(File arquivo) {
        try {
            byte[] dados = Files.readAllBytes(arquivo.toPath());
            HttpServer servidor = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            servidor.createContext("/", troca -> {
                troca.sendResponseHeaders(200, dados.length);
                try (OutputStream corpo = troca.getResponseBody()) {
                    corpo.write(dados);
                }
            });
            servidor.start();
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(dados)) hex.append(String.format("%02x", b));
            valores.put("url", "http://127.0.0.1:" + servidor.getAddress().getPort() + "/" + arquivo.getName());
            valores.put("sha256", hex.toString());
            valores.put("bytes", String.valueOf(dados.length));
            saida.add("servindo " + valores.get("url") + " sha256=" + hex + " bytes=" + dados.length);
        } catch (IOException | java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private void cinta(String endereco, String nome) {
        BluetoothAdapter adaptador = app.getSystemService(BluetoothManager.class).getAdapter();
        BluetoothDevice aparelho = adaptador.getRemoteDevice(endereco);
        byte[] rotulo = nome == null ? new byte[0] : nome.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        byte[] anuncio = new byte[9 + rotulo.length];
        byte[] cabeca = {2, 0x01, 0x06, 3, 0x03, 0x0D, 0x18, (byte) (rotulo.length + 1), 0x09};
        System.arraycopy(cabeca, 0, anuncio, 0, cabeca.length);
        System.arraycopy(rotulo, 0, anuncio, cabeca.length, rotulo.length);
        ScanRecord registro = ReflectionHelpers.callStaticMethod(ScanRecord.class, "parseFromBytes",
                ReflectionHelpers.ClassParameter.from(byte[].class, anuncio));
        ScanResult resultado = new ScanResult(aparelho, registro, -60, SystemClock.elapsedRealtimeNanos());
        // Robolectric hands stored results to scans that start later; a running scan sees it now.
        shadowOf(adaptador.getBluetoothLeScanner()).addScanResult(resultado);
        for (ScanCallback procura : shadowOf(adaptador.getBluetoothLeScanner()).getScanCallbacks()) {
            procura.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, resultado);
        }
        cintas.put(endereco, aparelho);
    }

    /** The strap's side of a connection the app opened: its Heart Rate service, and the link up. */
    private boolean ligarCintas() {
        boolean mudou = false;
        for (Map.Entry<String, BluetoothDevice> cinta : cintas.entrySet()) {
            for (BluetoothGatt gatt : shadowOf(cinta.getValue()).getBluetoothGatts()) {
                if (!ligadas.add(gatt)) continue;
                BluetoothGattService servico = new BluetoothGattService(Batimentos.INSTANCE.getSERVICO(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
                BluetoothGattCharacteristic medida = new BluetoothGattCharacteristic(Batimentos.INSTANCE.getMEDIDA(),
                        BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
                medida.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                        BluetoothGattDescriptor.PERMISSION_WRITE));
                servico.addCharacteristic(medida);
                shadowOf(gatt).addDiscoverableService(servico);
                shadowOf(gatt).notifyConnection(cinta.getKey());
                mudou = true;
            }
        }
        return mudou;
    }

    private void bpm(int valor) {
        for (BluetoothDevice aparelho : cintas.values()) {
            for (BluetoothGatt gatt : shadowOf(aparelho).getBluetoothGatts()) {
                BluetoothGattService servico = gatt.getService(Batimentos.INSTANCE.getSERVICO());
                if (servico == null) continue;
                // A notification from the strap; Robolectric's GATT has no way to send one.
                shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt,
                        servico.getCharacteristic(Batimentos.INSTANCE.getMEDIDA()), new byte[] {0, (byte) valor});
            }
        }
    }

    private void job() {
        JobScheduler agendador = app.getSystemService(JobScheduler.class);
        List<JobInfo> pendentes = agendador.getAllPendingJobs();
        if (pendentes.isEmpty()) {
            saida.add("job -> nenhum agendado");
            return;
        }
        JobInfo trabalho = pendentes.get(0);
        agendador.cancel(trabalho.getId());
        saida.add("job " + trabalho.getService().getShortClassName() + " roda");
        EnvioJob job = Robolectric.buildService(EnvioJob.class).create().get();
        job.onStartJob(parametros());
    }

    /** JobParameters has no public constructor: the job only hands it back to jobFinished. */
    private static JobParameters parametros() {
        try {
            Field campo = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
            campo.setAccessible(true);
            Object unsafe = campo.get(null);
            return (JobParameters) unsafe.getClass().getMethod("allocateInstance", Class.class)
                    .invoke(unsafe, JobParameters.class);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The app's worker threads (plain new Thread) that are still running. */
    private static boolean trabalhando() {
        return Thread.getAllStackTraces().keySet().stream()
                .anyMatch(t -> t.isAlive() && t.getName().startsWith("Thread-"));
    }

    /** Runs what is due on every looper, starts the services the app asked for, and notes the output. */
    public void assentar() {
        long limite = System.currentTimeMillis() + 10_000;
        int quietas = 0;
        while (System.currentTimeMillis() < limite) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) shadowOf(looper).idle();
            }
            boolean mudou = servicos() | ligarCintas() | anotar();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // Done once nothing has moved for a while: the app's threads may hand work on to others.
            quietas = !mudou && shadowOf(Looper.getMainLooper()).isIdle() && !trabalhando() ? quietas + 1 : 0;
            if (quietas >= 6) break;
        }
    }

    private boolean servicos() {
        boolean mudou = false;
        for (Intent pedido; (pedido = shadowOf(app).getNextStartedService()) != null; ) {
            mudou = true;
            saida.add("servico " + descrever(pedido));
            Class<? extends Service> classe = pedido.getComponent() != null
                    && pedido.getComponent().getClassName().equals(GravacaoService.class.getName())
                    ? GravacaoService.class : null;
            if (classe == null) continue;
            ServiceController<? extends Service> controle = servicos.get(classe);
            if (controle == null) {
                controle = Robolectric.buildService(classe, pedido).create();
                servicos.put(classe, controle);
            }
            controle.withIntent(pedido).startCommand(0, ++inicios);
        }
        for (Iterator<ServiceController<? extends Service>> it = servicos.values().iterator(); it.hasNext(); ) {
            ServiceController<? extends Service> controle = it.next();
            if (shadowOf(controle.get()).isStoppedBySelf()) {
                it.remove();
                controle.destroy();
                mudou = true;
            }
        }
        return mudou;
    }

    private boolean anotar() {
        boolean mudou = false;
        for (Intent aberta; (aberta = shadowOf(app).getNextStartedActivity()) != null; ) {
            saida.add("atividade " + descrever(aberta));
            mudou = true;
        }
        if (mensageiros.isEmpty()) mensageiros.add(dart(activity));
        for (FlutterEngine motor : FlutterEngine.ALIVE) {
            if (!mensageiros.contains(motor.getDartExecutor().getBinaryMessenger())) mensageiros.add(motor.getDartExecutor().getBinaryMessenger());
        }
        for (BinaryMessenger mensageiro : mensageiros) {
            String prefixo = mensageiro == dart(activity) ? "" : "[segundo plano] ";
            synchronized (mensageiro) {
                int inicio = lidas.getOrDefault(mensageiro, 0);
                for (int i = inicio; i < mensageiro.toDart.size(); i++) {
                    saida.add(prefixo + descrever(mensageiro.toDart.get(i)));
                    mudou = true;
                }
                lidas.put(mensageiro, mensageiro.toDart.size());
            }
        }
        return mudou;
    }

    private static String descrever(BinaryMessenger.Message m) {
        String canal = m.channel.substring(m.channel.lastIndexOf('/') + 1);
        switch (m.kind) {
            case "success": return canal + "." + m.method + " -> " + json(m.value);
            case "error": {
                List<?> erro = (List<?>) m.value;
                return canal + "." + m.method + " -> erro " + erro.get(0) + ": " + erro.get(1) + " (" + erro.get(2) + ")";
            }
            case "notImplemented": return canal + "." + m.method + " -> não implementado";
            case "invoke": return "dart " + canal + "." + m.method + " " + json(m.value);
            default: return m.kind + " " + json(m.value);
        }
    }

    private static String descrever(Intent intent) {
        StringBuilder texto = new StringBuilder(String.valueOf(intent.getAction()));
        if (intent.getComponent() != null) texto.append(' ').append(intent.getComponent().getShortClassName());
        if (intent.getType() != null) texto.append(" tipo=").append(intent.getType());
        Bundle extras = intent.getExtras();
        if (extras != null) {
            Map<String, Object> mapa = new java.util.TreeMap<>();
            for (String chave : extras.keySet()) {
                Object valor = extras.get(chave);
                mapa.put(chave, valor instanceof Intent ? descrever((Intent) valor) : valor instanceof Uri ? valor.toString() : valor);
            }
            texto.append(' ').append(json(mapa));
        }
        return texto.toString();
    }

    static String json(Object valor) {
        if (valor instanceof byte[]) return "\"base64:" + Base64.encodeToString((byte[]) valor, Base64.NO_WRAP) + "\"";
        Object envolto = JSONObject.wrap(valor);
        return envolto == null ? String.valueOf(valor) : envolto instanceof String ? JSONObject.quote((String) envolto) : envolto.toString();
    }

    /** A JSON value as Dart's codec hands it to Android: maps, lists, numbers, strings and byte[]. */
    private static Object valor(Object json) {
        try {
            if (json instanceof JSONObject) {
                JSONObject objeto = (JSONObject) json;
                Map<String, Object> mapa = new HashMap<>();
                for (Iterator<String> it = objeto.keys(); it.hasNext(); ) {
                    String chave = it.next();
                    mapa.put(chave, valor(objeto.get(chave)));
                }
                return mapa;
            }
            if (json instanceof JSONArray) {
                JSONArray lista = (JSONArray) json;
                List<Object> valores = new ArrayList<>();
                for (int i = 0; i < lista.length(); i++) valores.add(valor(lista.get(i)));
                return valores;
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        if (json == JSONObject.NULL) return null;
        if (json instanceof String && ((String) json).startsWith("base64:")) {
            return Base64.decode(((String) json).substring(7), Base64.DEFAULT);
        }
        return json;
    }
}
