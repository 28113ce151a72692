/*
 * Checks the recording rules without a running service: fixes are laid out in metres along one
 * axis and converted to degrees, so each expected distance, moving time, split and minute type can
 * be traced by hand. Each test builds its own objects; only the Registro test writes files, inside
 * the per-test temporary folder.
 */
package run.fairpace.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import run.fairpace.app.gravacao.Classificador;
import run.fairpace.app.gravacao.LimitesFiel;
import run.fairpace.app.gravacao.Medidor;
import run.fairpace.app.gravacao.Registro;

/** The rules the recording rests on: Medidor, Classificador, LimitesFiel and Registro. */
@RunWith(RobolectricTestRunner.class)
public class RegrasTest {
    @Rule public TemporaryFolder pasta = new TemporaryFolder();

    /**
     * Dividing metres by this gives a degree offset, so 70 / GRAU_M puts a point 70 m from the
     * origin.
     */
    private static final double GRAU_M = 111195.0; // metres per degree of latitude

    private static Medidor medidor(String esporte) {
        return new Medidor(esporte, new Medidor.Limites(0.5, 5, 25));
    }

    @Test
    public void medidorFiltraSaltosPrecisaoELacunas() {
        Medidor m = medidor("walk");
        m.aceitar(0, 0, 0, 5f, null, 0);
        m.aceitar(10_000, 70 / GRAU_M, 0, 5f, null, 0);     // 7 m/s on foot: a jump
        assertEquals(0, m.getDistanciaM(), 0);
        m.aceitar(20_000, 20 / GRAU_M, 0, 5f, null, 0);     // measured from the anchor at 0
        assertEquals(20, m.getDistanciaM(), 0.1);
        m.aceitar(30_000, 40 / GRAU_M, 0, 30f, null, 0);    // worse than precisaoTela
        assertEquals(20, m.getDistanciaM(), 0.1);
        m.aceitar(70_000, 40 / GRAU_M, 0, 5f, null, 0);     // 50 s gap: re-anchors only
        assertEquals(20, m.getDistanciaM(), 0.1);
        m.aceitar(80_000, 50 / GRAU_M, 0, 5f, null, 0);
        // 10 m past the point re-anchored at 40 m brings the total to 30 m.
        assertEquals(30, m.getDistanciaM(), 0.1);
        // Only accepted spans count as moving time: 0 to 20 s plus 70 to 80 s.
        assertEquals(30_000, m.getMovimentoMs());
    }

    @Test
    public void medidorPausaAutomaticaComHistereseEFechaKm() {
        Medidor m = medidor("run");
        m.aceitar(0, 0, 0, 5f, 3f, 0);
        // Five seconds with the fifth argument at 0 leave auto-pause off; the sixth turns it on,
        // and those seconds add no moving time.
        for (int s = 1; s <= 5; s++) m.aceitar(s * 1000L, 0, 0, 5f, 0f, 0);
        assertFalse(m.getPausaAuto());
        m.aceitar(6000, 0, 0, 5f, 0f, 0);
        assertTrue(m.getPausaAuto());
        assertEquals(0, m.getMovimentoMs());
        boolean fechou = false;
        // Fixes advance 10 m per second, so the kilometre closes on the hundredth fix, 100 s after
        // the pause; |= keeps that one true.
        for (int s = 1; s <= 101; s++) fechou |= m.aceitar(6000 + s * 1000L, s * 10 / GRAU_M, 0, 5f, 10f, 0);
        assertFalse(m.getPausaAuto());
        assertTrue(fechou);
        assertEquals(1, m.getUltimoKm());
        assertEquals(100, m.getUltimoKmS());
        assertEquals(Long.valueOf(100), m.getMelhorKmS());
        // Integer division lets the first element be anything from 300 000 to 599 999, so only its
        // magnitude is checked.
        assertEquals(1, Medidor.Companion.parciais(Map.of(1, 300L), 1, 700_000)[0] / 300_000);
    }

    private static Classificador.Minuto minuto(String esporte, double velocidade, int deteccao) {
        Classificador c = new Classificador(esporte, new LimitesFiel());
        c.iniciarEm(0);
        // Twelve fixes 5 s apart fill the first minute, each moving velocidade × 5 m to match the
        // speed passed alongside.
        for (int s = 0; s < 12; s++) c.ponto(s * 5000L, 0, s * velocidade * 5 / GRAU_M, (float) velocidade, 5f, null);
        // A negative deteccao skips the detector; otherwise three detections one second apart,
        // each at confidence 90.
        for (int i = 0; i < 3 && deteccao >= 0; i++) c.detectar(1000L * i, deteccao, 90);
        return c.fecharAte(60_000).get(0);
    }

    @Test
    public void classificadorDaOTipoDeCadaMinuto() {
        assertEquals("run", minuto("run", 3.0, -1).getTipo());
        // With the sport fixed at run, the type follows measured speed: 1.2 m/s reads as walk, 20
        // m/s as vehicle.
        assertEquals("walk", minuto("run", 1.2, -1).getTipo());
        assertEquals("vehicle", minuto("run", 20, -1).getTipo());
        assertEquals("ride", minuto("ride", 6, -1).getTipo());
        assertEquals("still", minuto("run", 0.1, -1).getTipo());
        Classificador vazio = new Classificador("run", new LimitesFiel());
        vazio.iniciarEm(0);
        assertEquals("still", vazio.fecharAte(60_000).get(0).getTipo());
        // The second minute ends only at 120 s, so nothing more closes yet.
        assertTrue(vazio.fecharAte(119_000).isEmpty());
        // A 5 s remainder past the last closed minute yields nothing; 10 s yields minute 1.
        assertNull(vazio.fecharResto(65_000));
        assertEquals(1, vazio.fecharResto(70_000).getK());
    }

    @Test
    public void classificadorUsaAsMarcasDoDetectorEAsPausas() {
        Classificador.Minuto comMarca = minuto("run", 0, 0);
        assertEquals("vehicle", comMarca.getMarca());
        assertEquals(Integer.valueOf(90), comMarca.getConf());
        Classificador semVelocidade = new Classificador("walk", new LimitesFiel());
        semVelocidade.iniciarEm(0);
        for (int i = 0; i < 3; i++) semVelocidade.detectar(1000L * i, 7, 80);
        assertEquals("walk", semVelocidade.fecharAte(60_000).get(0).getTipo());
        Classificador pausado = new Classificador("run", new LimitesFiel());
        pausado.iniciarEm(0);
        pausado.pausou(10_000, true);
        pausado.retomou(50_000);
        Classificador.Minuto emPausa = pausado.fecharAte(60_000).get(0);
        // A pause from 10 s to 50 s, flagged true, marks the minute paused and types it vehicle.
        assertTrue(emPausa.getPausado());
        assertEquals("vehicle", emPausa.getTipo());
        assertTrue(Classificador.doEsporte("trail", "walk"));
        assertTrue(Classificador.foraDoEsporte("run", "walk"));
        assertFalse(Classificador.foraDoEsporte("walk", "walk"));
    }

    @Test
    public void limitesFielTomamOPadraoForaDaFaixa() {
        Map<String, Object> mapa = new HashMap<>();
        mapa.put("encerrarMin", 5);          // below 10
        mapa.put("pausaLongaMin", 7.9);      // truncated to 7
        mapa.put("veiculoMin", "3");         // not a number
        LimitesFiel lim = LimitesFiel.Companion.deMapa(mapa);
        // 5 is out of range, so the default 30 applies.
        assertEquals(30, lim.getEncerrarMin());
        assertEquals(7, lim.getPausaLongaMin());
        // A string holding a number is still refused; the default 2 applies.
        assertEquals(2, lim.getVeiculoMin());
        assertEquals(60, lim.encerrarDo("ride"));
        Intent intent = new Intent();
        lim.paraIntent(intent);
        assertEquals(7, LimitesFiel.Companion.deIntent(intent).getPausaLongaMin());
        intent.putExtra(LimitesFiel.EXTRA, "{quebrado");
        assertEquals(10, LimitesFiel.Companion.deIntent(intent).getPausaLongaMin());
    }

    @Test
    public void registroEscreveLinhasEReescreveAMeta() throws Exception {
        File dir = new File(pasta.getRoot(), "g");
        Registro reg = new Registro(dir);
        reg.abrir();
        // The second abrir must not add a header: the expected file has one h line.
        reg.abrir();
        reg.ponto(1000, -23.55, -46.63, null, 4.5f, 3.25f, false, 12L, null, 150);
        reg.pontoSemPosicao(2000, 50L, null);
        reg.evento(3000, "pausa", "a\nb");
        reg.fechar();
        List<String> linhas = Files.readAllLines(new File(dir, "pontos.csv").toPath());
        // Nulls become empty fields, false becomes 0, coordinates keep seven decimals and the
        // event's newline becomes a space.
        assertEquals(Arrays.asList("h,3,t,lat,lng,alt,acc,spd,mock,steps,pres,hr",
                "p,1000,-23.5500000,-46.6300000,,4.5,3.25,0,12,,150",
                "p,2000,,,,,,0,50,,",
                "e,3000,pausa,a b"), linhas);

        Registro.Companion.gravarMeta(dir, new JSONObject().put("estado", "gravando"));
        // The second write replaces the first and leaves no meta.json.tmp behind.
        Registro.Companion.gravarMeta(dir, new JSONObject().put("estado", "finalizado"));
        assertEquals("finalizado", Registro.Companion.lerMeta(dir).getString("estado"));
        assertFalse(new File(dir, "meta.json.tmp").exists());
        Files.write(new File(dir, "meta.json").toPath(), "{".getBytes());
        // A truncated meta.json reads back as null instead of throwing.
        assertNull(Registro.Companion.lerMeta(dir));
        try {
            // A path that climbs out of the app folder is not a UUID and must be refused.
            Registro.Companion.pasta(RuntimeEnvironment.getApplication(), "../../etc");
            throw new AssertionError("an id that is not a UUID was accepted");
        } catch (IllegalArgumentException esperado) {
            // refused
        }
    }
}
