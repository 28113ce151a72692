/*
 * Drives the gravador channel and the recording service behind it. The Roteiro script grants
 * location, calls iniciar and then feeds one GPS fix per simulated second. Results are read from
 * three places: the channel replies, the "event" lines the service publishes, and the meta.json
 * and pontos.csv files under gravacoes/<id>. Recordings left "gravando" on disk with no live
 * service are written directly through Registro, then resumed, ended or deleted through the
 * channel. The vehicle, long-pause and auto-finish limits are checked by moving the clock forward
 * in minutes.
 */
package run.fairpace.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.speech.tts.TextToSpeech;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;

import run.fairpace.app.gravacao.GravacaoService;
import run.fairpace.app.gravacao.Ponte;
import run.fairpace.app.gravacao.Registro;

/** The gravador channel as Dart calls it, and the rules of the service behind it. */
@RunWith(RobolectricTestRunner.class)
public class GravacaoTest {
    private final Roteiro r = new Roteiro();

    private String iniciar(String argumentos) {
        // Location is granted first because iniciar refuses without it. The reply is the new
        // recording's id inside JSON quotes, which are stripped.
        r.linha("permitir ACCESS_FINE_LOCATION").linha("gravador iniciar " + argumentos).esperar(1000);
        return r.resposta("iniciar").replace("\"", "");
    }

    /** Fixes every second heading north, SPEED m/s apart. */
    private void andar(int fixes, double velocidade) {
        for (int i = 0; i < fixes; i++) {
            // Latitude moves velocidade metres per fix, so n fixes cover (n−1) × velocidade
            // metres. For example, 5 fixes at 3 m/s cover 12 m, which is why the gravaFixes test
            // expects more than 10.
            r.linha(String.format(java.util.Locale.ROOT, "gps %.7f -46.63 5 %.1f", -23.55 + i * velocidade / 111195.0, velocidade));
            r.esperar(1000);
        }
    }

    private File pasta(String id) {
        return new File(r.activity.getFilesDir(), "gravacoes/" + id);
    }

    private JSONObject meta(String id) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(new File(pasta(id), "meta.json").toPath()), "UTF-8"));
    }

    private JSONObject estado() throws Exception {
        r.linha("gravador estado");
        return new JSONObject(r.resposta("estado"));
    }

    @Test
    public void iniciarSemLocalizacaoPrecisaRecusa() {
        r.linha("gravador iniciar {\"esporte\": \"run\"}");
        assertTrue(r.resposta("iniciar").startsWith("erro sem_permissao"));
        // No line starting with "servico" means the service was never started after the refusal.
        assertTrue(r.saida.stream().noneMatch(l -> l.startsWith("servico")));
    }

    @Test
    public void gravaFixesPublicaEFinaliza() throws Exception {
        String id = iniciar("{\"esporte\": \"run\", \"voz\": false}");
        andar(5, 3.0);
        List<String> linhas = Files.readAllLines(new File(pasta(id), "pontos.csv").toPath());
        // The header names the columns of every "p," point line, with hr last.
        assertEquals("h,3,t,lat,lng,alt,acc,spd,mock,steps,pres,hr", linhas.get(0));
        assertEquals(5, linhas.stream().filter(l -> l.startsWith("p,")).count());
        assertEquals("gravando", meta(id).getString("estado"));
        JSONObject ativo = estado().getJSONObject("ativo");
        assertTrue(ativo.getDouble("distanciaM") > 10);
        // Each published gravacao event carries the distance so far; the regex pulls out that
        // number so the first and last events can be compared.
        double[] distancias = r.saida.stream().filter(l -> l.startsWith("event {\"\":null,\"tipo\":\"gravacao\""))
                .mapToDouble(l -> Double.parseDouble(l.replaceAll(".*\"distanciaM\":([0-9.]+).*", "$1"))).toArray();
        assertTrue(distancias[distancias.length - 1] > distancias[0]);
        assertNotNull(shadowOf(r.activity.getSystemService(android.app.NotificationManager.class)).getNotification(7301));

        r.linha("gravador finalizar").esperar(1000);
        assertEquals("\"" + id + "\"", r.resposta("finalizar"));
        assertEquals("finalizado", meta(id).getString("estado"));
        // Once finished, the recording leaves "ativo" and appears in the pending list with its 5
        // points counted.
        JSONObject pendente = estado().getJSONArray("pendentes").getJSONObject(0);
        assertEquals(id, pendente.getString("id"));
        assertEquals("finalizado", pendente.getString("estado"));
        assertEquals(5, pendente.getInt("pontos"));
    }

    @Test
    public void pausaERetomaPeloCanalEPelaNotificacao() throws Exception {
        iniciar("{\"esporte\": \"run\"}");
        r.linha("gravador pausar").esperar(1000);
        assertEquals("pausado", estado().getJSONObject("ativo").getString("estado"));
        r.linha("notificacao Retomar").esperar(1000);
        assertEquals("gravando", estado().getJSONObject("ativo").getString("estado"));
        r.linha("notificacao Pausar").esperar(1000);
        assertEquals("pausado", estado().getJSONObject("ativo").getString("estado"));
        // Finalizar from the notification works right after a retomar sent on the channel; the two
        // seconds give the service time to stop, so ativo becomes null.
        r.linha("gravador retomar").linha("notificacao Finalizar").esperar(2000);
        assertTrue(estado().isNull("ativo"));
    }

    @Test
    public void trajetoDevolveAPolilinhaAoVivo() throws Exception {
        iniciar("{\"esporte\": \"run\"}");
        andar(3, 3.0);
        r.linha("gravador trajeto");
        JSONArray trajeto = new JSONArray(r.resposta("trajeto"));
        assertEquals(3, trajeto.length());
        // Each polyline entry is a [lat, lng] pair in fix order, so the first entry holds the
        // first fix's latitude.
        assertEquals(-23.55, trajeto.getJSONArray(0).getDouble(0), 1e-9);
    }

    @Test
    public void preparoEmiteAPrecisaoACadaSegundoAtePararPreparo() {
        r.linha("permitir ACCESS_FINE_LOCATION").linha("gravador preparar").linha("gps -23.55 -46.63 8 0").esperar(2000);
        assertTrue(r.saida.contains("event {\"tipo\":\"preparo\",\"precisaoM\":8,\"gpsOk\":true}"));
        r.linha("gravador pararPreparo");
        // The output size after pararPreparo is the baseline, and three more seconds must add
        // nothing to it, which shows that the once-a-second events have stopped.
        int eventos = r.saida.size();
        r.esperar(3000);
        assertEquals(eventos, r.saida.size());
    }

    /** A recording left "gravando" on disk by a service that died. */
    private String interrompida() throws Exception {
        String id = UUID.randomUUID().toString();
        File pasta = pasta(id);
        // The meta is written first with 42 m of distance, then the point file is opened, leaving
        // a folder marked gravando that no running service owns.
        Registro.Companion.gravarMeta(pasta, new JSONObject().put("estado", "gravando").put("inicioMs", 1L).put("distanciaM", 42.0));
        new Registro(pasta).abrir();
        return id;
    }

    @Test
    public void interrompidaApareceEContinuaOuEncerra() throws Exception {
        String id = interrompida();
        JSONObject pendente = estado().getJSONArray("pendentes").getJSONObject(0);
        // A recording marked gravando on disk with no live service is listed as interrompido.
        assertEquals("interrompido", pendente.getString("estado"));
        r.linha("gravador encerrarInterrompida {\"id\": \"" + id + "\"}");
        assertEquals("finalizado", meta(id).getString("estado"));

        String outra = interrompida();
        // continuar restarts the service with the CONTINUAR action on the same id, and the stored
        // 42 m carries over into the live state.
        r.linha("permitir ACCESS_FINE_LOCATION").linha("gravador continuar {\"id\": \"" + outra + "\"}").esperar(1000);
        assertTrue(r.saida.stream().anyMatch(l -> l.startsWith("servico run.fairpace.app.gravacao.CONTINUAR")));
        assertEquals(outra, Ponte.servico.getId());
        assertEquals("gravando", Ponte.servico.getEstado());
        assertEquals(42.0, estado().getJSONObject("ativo").getDouble("distanciaM"), 0);
    }

    @Test
    public void gerenciaAsGravacoesGuardadas() throws Exception {
        String salva = interrompida();
        r.linha("gravador marcarSalvo {\"id\": \"" + salva + "\"}");
        assertEquals("salvo", meta(salva).getString("estado"));
        r.linha("gravador arquivos {\"id\": \"" + salva + "\"}");
        assertEquals(new File(pasta(salva), "pontos.csv").getAbsolutePath(), new JSONObject(r.resposta("arquivos")).getString("pontos"));
        // An id containing "../" is refused, so apagar cannot reach outside the gravacoes folder.
        r.linha("gravador apagar {\"id\": \"../fora\"}");
        assertTrue(r.resposta("apagar").startsWith("erro falha"));
        r.linha("gravador apagar {\"id\": \"" + salva + "\"}");
        assertFalse(pasta(salva).exists());

        String velha = interrompida();
        String viva = iniciar("{\"esporte\": \"run\"}");
        r.linha("gravador apagarTodas");
        // apagarTodas counts only stored recordings and leaves the live one alone; salva was
        // already deleted, so the count is 1.
        assertEquals("1", r.resposta("apagarTodas"));
        assertFalse(pasta(velha).exists());
        assertTrue(pasta(viva).exists());
        r.linha("gravador dispensarFim");
        assertEquals("null", r.resposta("dispensarFim"));
        // descartar removes the live recording along with its folder and clears ativo.
        r.linha("gravador descartar {\"id\": \"" + viva + "\"}").esperar(1000);
        assertEquals("null", r.resposta("descartar"));
        assertFalse(pasta(viva).exists());
        assertTrue(estado().isNull("ativo"));
    }

    @Test
    public void reinicioPeloSistemaRetomaAGravacao() throws Exception {
        String id = interrompida();
        GravacaoService servico = Robolectric.buildService(GravacaoService.class, null).create().get();
        // A null intent is what the system delivers when it restarts a service, so the service
        // picks up the interrupted recording by itself and logs a reinicio_sistema event.
        servico.onStartCommand(null, 0, 1);
        r.esperar(1000);
        assertEquals(id, servico.getId());
        assertEquals("gravando", servico.getEstado());
        assertTrue(Files.readAllLines(new File(pasta(id), "pontos.csv").toPath()).stream().anyMatch(l -> l.contains(",reinicio_sistema,")));
    }

    @Test
    public void cadaQuilometroEFaladoEAnotado() throws Exception {
        String id = iniciar("{\"esporte\": \"run\", \"voz\": true}");
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The shadow text-to-speech engine never finishes setting up on its own; reporting SUCCESS
        // here lets speech go out.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // 102 fixes at 10 m/s cover 101 × 10 = 1010 m, just past the first kilometre.
        andar(102, 10.0);
        assertTrue(shadowOf(tts).getSpokenTextList().stream().anyMatch(t -> t.startsWith("1 quilômetro. Tempo,")));
        // The event line must hold 1 followed by a value from 100 to 109; a kilometre at 10 m/s
        // takes 100 s.
        assertTrue(Files.readAllLines(new File(pasta(id), "pontos.csv").toPath()).stream().anyMatch(l -> l.matches("e,\\d+,,1;10\\d")));
    }

    @Test
    public void veiculoPausaEParadoLongoEncerra() throws Exception {
        iniciar("{\"esporte\": \"run\", \"limites\": {\"pausaLongaMin\": 3, \"encerrarMin\": 10}}");
        // 130 fixes at 20 m/s, a vehicle's pace, set off the automatic pause with motivo veiculo.
        for (int i = 0; i < 130; i++) {
            r.linha(String.format(java.util.Locale.ROOT, "gps %.7f -46.63 5 20", -23.55 + i * 20 / 111195.0));
            r.esperar(1000);
        }
        JSONObject ativo = estado().getJSONObject("ativo");
        assertEquals("pausado", ativo.getString("estado"));
        assertEquals("veiculo", ativo.getString("motivoPausa"));

        // After retomar no more fixes arrive, so after 4 minutes the stop has passed pausaLongaMin
        // 3 and the pause becomes "longa". Eight more minutes bring the stop to 12, past
        // encerrarMin 10, and the recording finishes on its own with automatico set.
        r.linha("gravador retomar").esperar(4 * 60_000);
        assertEquals("longa", estado().getJSONObject("ativo").getString("motivoPausa"));
        r.esperar(8 * 60_000);
        JSONObject fim = estado().getJSONArray("pendentes").getJSONObject(0);
        assertEquals("finalizado", fim.getString("estado"));
        assertTrue(fim.getBoolean("automatico"));
    }
}
