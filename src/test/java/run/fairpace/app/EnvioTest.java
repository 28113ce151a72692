/*
 * Tests the background upload job and the atestado channel. envio agendar turns an "em" time into
 * a JobScheduler job, and the tests read back its minimum latency in minutes. The "job" line runs
 * that job, which starts a second Flutter engine at envioEmSegundoPlano; that engine's calls
 * appear in the output tagged "[segundo plano]". The job ends when Dart sends envio concluido or
 * when its time runs out, and it schedules itself again in both cases. The atestado tests create
 * an attested key from a challenge and check a signature against the returned certificate.
 */
package run.fairpace.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.util.Base64;

import io.flutter.embedding.engine.FlutterEngine;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.Security;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import dispositivo.Chaveiro;

/** The envio job and the atestado channel. */
@RunWith(RobolectricTestRunner.class)
public class EnvioTest {
    private final Roteiro r = new Roteiro();

    private List<JobInfo> agendados() {
        return r.activity.getSystemService(JobScheduler.class).getAllPendingJobs();
    }

    private double atrasoMin() {
        // Reads only the first pending job, so callers expect exactly one job to be scheduled.
        return agendados().get(0).getMinLatencyMillis() / 60_000.0;
    }

    @Test
    public void agendaECancela() {
        r.linha("envio agendar {}");
        assertEquals("erro falha: hora ausente (null)", r.resposta("agendar"));
        r.linha("envio agendar {\"em\": " + (System.currentTimeMillis() + 3_600_000L) + "}");
        // A target one hour ahead comes back as about 59 minutes; the one-minute tolerance covers
        // the time between taking the clock and scheduling.
        assertEquals(59, atrasoMin(), 1);
        r.linha("envio cancelar");
        assertTrue(agendados().isEmpty());
    }

    @Test
    public void jobRodaOEnvioAteConcluidoEReagenda() {
        r.linha("envio agendar {\"em\": 0}").linha("job");
        // Engine 0 belongs to the activity and index 1 is the one the job started, so its
        // entrypoint shows which Dart function runs in the background.
        assertEquals("envioEmSegundoPlano", FlutterEngine.ALIVE.get(1).getDartExecutor().getExecuted().dartEntrypointFunctionName);
        // Running the job uses up its schedule; a new job only appears when the run ends.
        assertTrue(agendados().isEmpty());
        r.linha("gravador apagar {}");
        assertTrue(r.saida.contains("[segundo plano] gravador.apagar -> erro falha: id ausente (null)"));
        String id = java.util.UUID.randomUUID().toString();
        java.io.File pasta = new java.io.File(r.activity.getFilesDir(), "gravacoes/" + id);
        pasta.mkdirs();
        r.linha("gravador apagar {\"id\": \"" + id + "\"}");
        assertTrue(!pasta.exists());
        // proximoEm 0 still gives a one-minute delay, as the assertions below expect, and the
        // background engine is released so that one engine remains.
        r.linha("envio concluido {\"proximoEm\": 0}").esperar(1000);
        assertTrue(r.saida.contains("[segundo plano] envio.concluido -> null"));
        assertEquals(1, FlutterEngine.ALIVE.size());
        assertEquals(1, atrasoMin(), 0.05);
    }

    @Test
    public void semRespostaEncerraNoPrazoETentaDeNovo() {
        // Four minutes and one second with no concluido passes the job's time limit: the engine is
        // torn down and a retry is set 15 minutes later.
        r.linha("envio agendar {\"em\": 0}").linha("job").esperar(4 * 60_000 + 1000);
        assertEquals(1, FlutterEngine.ALIVE.size());
        assertEquals(15, atrasoMin(), 1);
    }

    @Test
    public void gravacaoEmCursoAdiaOEnvio() {
        r.linha("permitir ACCESS_FINE_LOCATION").linha("gravador iniciar {}").esperar(1000);
        // While a recording runs, the job backs off 15 minutes and never starts the background
        // engine.
        r.linha("envio agendar {\"em\": 0}").linha("job");
        assertEquals(1, FlutterEngine.ALIVE.size());
        assertEquals(15, atrasoMin(), 1);
    }

    @Test
    public void atestadoPreparaEAssina() throws Exception {
        KeyStore loja = KeyStore.getInstance("AndroidKeyStore");
        loja.load(null);
        // Deleting the alias first makes sure no key exists, so assinar before preparar returns
        // null rather than an error.
        loja.deleteEntry("fairpace_atestado");
        r.linha("atestado assinar {\"dados\": \"base64:AQID\"}");
        assertEquals("null", r.resposta("assinar"));
        r.linha("atestado preparar {}").linha("atestado assinar {}");
        assertEquals("erro falha: desafio ausente (null)", r.resposta("preparar"));
        assertEquals("erro falha: dados ausentes (null)", r.resposta("assinar"));

        r.linha("atestado preparar {\"desafio\": \"base64:CQgH\"}").linha("atestado assinar {\"dados\": \"base64:AQID\"}");
        X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
                new ByteArrayInputStream(Base64.decode(new JSONArray(r.resposta("preparar")).getString(0), Base64.DEFAULT)));
        byte[] extensao = ASN1OctetString.getInstance(cert.getExtensionValue(Chaveiro.ATESTADO_OID)).getOctets();
        // Field 4 of the key-description sequence holds the attestation challenge, so the
        // challenge sent with preparar must come back there as 9, 8, 7.
        assertArrayEquals(new byte[] {9, 8, 7}, ASN1OctetString.getInstance(ASN1Sequence.getInstance(extensao).getObjectAt(4)).getOctets());
        Signature verificar = Signature.getInstance("SHA256withECDSA");
        verificar.initVerify(cert.getPublicKey());
        verificar.update(new byte[] {1, 2, 3});
        // The reply is a JSON string, so the quotes and escaped slashes are removed before the
        // Base64 signature is decoded.
        assertTrue(verificar.verify(Base64.decode(r.resposta("assinar").replace("\"", "").replace("\\/", "/"), Base64.DEFAULT)));

        // Without the keystore provider, key creation fails and preparar reports sem_atestado; the
        // finally puts the provider back through Chaveiro so later tests still have it.
        Security.removeProvider("AndroidKeyStore");
        try {
            r.linha("atestado preparar {\"desafio\": \"base64:CQgH\"}");
            assertEquals("erro sem_atestado: KeyStoreException (null)", r.resposta("preparar"));
        } finally {
            Chaveiro.instalar();
        }
    }
}
