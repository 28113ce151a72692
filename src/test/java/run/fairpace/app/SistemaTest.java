/*
 * Robolectric tests that drive the sistema channel through a Roteiro script. Commands of the form
 * "sistema <method> <JSON arguments>" call the channel, and other commands (permitir, negar,
 * google, conta, escolher, atalho) answer dialogs or set up the device. The linha calls chain, so
 * commands can be queued and each reply is then read by method name with resposta. A reply is JSON
 * text or an "erro <code>: <message>" line. Started activities and calls to Dart are checked
 * through the lines collected in saida.
 */
package run.fairpace.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The sistema channel as Dart calls it. */
@RunWith(RobolectricTestRunner.class)
public class SistemaTest {
    /**
     * Gives each test a folder that is deleted after it; the photo test writes its JPEG here.
     */
    @Rule public TemporaryFolder dir = new TemporaryFolder();
    /**
     * Inline image given as the png argument; the saving and sharing calls accept it with its
     * base64: prefix.
     */
    private static final String PNG = "base64:iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==";

    @Test
    public void diagnosticoResponde() throws Exception {
        Roteiro r = new Roteiro();
        r.linha("sistema aparelho");
        // aparelho replies with a JSON object, and only its sdk field is checked here.
        assertEquals(35, new JSONObject(r.resposta("aparelho")).getInt("sdk"));
        r.linha("sistema bateriaOtimizada").linha("sistema motivosSaida").linha("sistema origemInstalacao").linha("sistema redeSemLimite");
        // Each reply is raw JSON, so a boolean is unquoted, an empty list is [] and a missing
        // install source is the literal null.
        assertEquals("true", r.resposta("bateriaOtimizada"));
        assertEquals("[]", r.resposta("motivosSaida"));
        assertEquals("null", r.resposta("origemInstalacao"));
        assertEquals("false", r.resposta("redeSemLimite"));
    }

    @Test
    public void permissaoConcedidaNegadaEBloqueada() throws Exception {
        Roteiro r = new Roteiro();
        r.linha("sistema pedirPermissao {\"qual\": \"notificacoes\"}").linha("permitir POST_NOTIFICATIONS");
        // A string reply keeps its JSON quotes.
        assertEquals("\"concedida\"", r.resposta("pedirPermissao"));
        // The first denial of location gives negada.
        r.linha("sistema pedirPermissao {\"qual\": \"localizacao\"}").esperar(1000).linha("negar ACCESS_FINE_LOCATION");
        assertEquals("\"negada\"", r.resposta("pedirPermissao"));
        // Denying the same permission again gives bloqueada instead.
        r.linha("sistema pedirPermissao {\"qual\": \"localizacao\"}").linha("negar ACCESS_FINE_LOCATION");
        assertEquals("\"bloqueada\"", r.resposta("pedirPermissao"));
        // permissoes reports the state each earlier request left, keyed by the same names
        // pedirPermissao takes.
        r.linha("sistema permissoes");
        JSONObject todas = new JSONObject(r.resposta("permissoes"));
        assertEquals("bloqueada", todas.getString("localizacao"));
        assertEquals("concedida", todas.getString("notificacoes"));
    }

    @Test
    public void abreAsTelasDeAjustes() {
        Roteiro r = new Roteiro().linha("sistema abrirAjustesApp").linha("sistema abrirAjustesGps");
        // Each started activity is recorded in saida as "atividade" followed by its action.
        assertTrue(r.saida.contains("atividade android.settings.APPLICATION_DETAILS_SETTINGS"));
        assertTrue(r.saida.contains("atividade android.settings.LOCATION_SOURCE_SETTINGS"));
    }

    @Test
    public void entrarGoogleSemConfiguracaoOuSemServicos() {
        // A webClientId of only a space counts as not configured, so the call fails before the
        // nonce or Google services are checked.
        Roteiro r = new Roteiro().linha("sistema entrarGoogle {\"webClientId\": \" \", \"nonce\": \"n\"}");
        assertEquals("erro falha: A entrada pelo Google não está configurada. (null)", r.resposta("entrarGoogle"));
        // With an id but no nonce, it fails next.
        r.linha("sistema entrarGoogle {\"webClientId\": \"id\"}");
        assertTrue(r.resposta("entrarGoogle").startsWith("erro falha: O servidor não mandou a confirmação"));
        // With both id and nonce present, the missing Google services give sem_google.
        r.linha("sistema entrarGoogle {\"webClientId\": \"id\", \"nonce\": \"n\"}");
        assertTrue(r.resposta("entrarGoogle").startsWith("erro sem_google"));
    }

    @Test
    public void entrarGoogleSemContaEComConta() throws Exception {
        // google sim turns the services on, so a missing account now gives sem_conta.
        Roteiro r = new Roteiro().linha("google sim").linha("sistema entrarGoogle {\"webClientId\": \"99-web\", \"nonce\": \"n-1\"}");
        assertTrue(r.resposta("entrarGoogle").startsWith("erro sem_conta"));
        r.linha("conta corredora@exemplo.com").linha("sistema entrarGoogle {\"webClientId\": \"99-web\", \"nonce\": \"n-2\"}");
        // The reply is a JSON string holding a JWT. Index 1 of the split on dots is its URL-safe
        // Base64 payload.
        String token = new org.json.JSONTokener(r.resposta("entrarGoogle")).nextValue().toString();
        JSONObject carga = new JSONObject(new String(android.util.Base64.decode(token.split("\\.")[1], android.util.Base64.URL_SAFE), StandardCharsets.UTF_8));
        assertEquals("99-web", carga.getString("aud"));
        // The token echoes the request, so the nonce is n-2 from this call and not n-1 from the
        // failed one.
        assertEquals("n-2", carga.getString("nonce"));
    }

    @Test
    public void salvaNaGaleriaECompartilha() throws Exception {
        // A name with a space must still be accepted.
        Roteiro r = new Roteiro().linha("sistema salvarImagem {\"png\": \"" + PNG + "\", \"nome\": \"meu treino.png\"}");
        assertEquals("true", r.resposta("salvarImagem"));
        // At least one row in MediaStore's images shows the picture reached the gallery.
        try (Cursor c = r.activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            assertTrue(c != null && c.moveToFirst());
        }
        r.linha("sistema salvarImagem {}").linha("sistema compartilharImagem {\"png\": \"" + PNG + "\", \"nome\": \"a.png\"}");
        // Without png, salvarImagem fails with imagem ausente.
        assertTrue(r.resposta("salvarImagem").startsWith("erro falha: imagem ausente"));
        // saida holds JSON-escaped intent dumps, so the MIME slash shows as \/ and the URI inside
        // a nested string is escaped twice; the shared file sits under compartilhar in the
        // run.fairpace.app.arquivos authority.
        assertTrue(r.saida.stream().anyMatch(l -> l.contains("SEND tipo=image\\/png") && l.contains("run.fairpace.app.arquivos\\\\\\/compartilhar\\\\\\/a.png")));
        r.linha("sistema compartilharTexto {\"texto\": \"olá\"}").linha("sistema compartilharArquivo {\"nome\": \"t.gpx\", \"conteudo\": \"<gpx/>\"}");
        assertTrue(r.saida.stream().anyMatch(l -> l.contains("\\\"android.intent.extra.TEXT\\\":\\\"olá\\\"")));
        // compartilharArquivo writes the text into the cache's compartilhar folder under the given
        // name.
        assertEquals("<gpx/>", new String(Files.readAllBytes(new File(r.activity.getCacheDir(), "compartilhar/t.gpx").toPath()), StandardCharsets.UTF_8));
        r.linha("sistema compartilharArquivo {\"conteudo\": \"x\"}");
        assertTrue(r.resposta("compartilharArquivo").startsWith("erro falha: nome ausente"));
        r.linha("sistema compartilharTexto {}");
        assertTrue(r.resposta("compartilharTexto").startsWith("erro falha: texto ausente"));
    }

    @Test
    public void fotoEscolhidaVoltaReduzidaEGirada() throws Exception {
        File foto = dir.newFile("foto.jpg");
        try (FileOutputStream saida = new FileOutputStream(foto)) {
            // A 3000x2000 landscape JPEG is tagged ROTATE_90 below, so the picked photo must come
            // back upright as portrait.
            Bitmap.createBitmap(3000, 2000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, saida);
        }
        ExifInterface exif = new ExifInterface(foto.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();

        // The second escolherFoto arrives while the first is still waiting and fails with ocupado;
        // the first is then answered by the escolher command.
        Roteiro r = new Roteiro().linha("sistema escolherFoto").linha("sistema escolherFoto");
        assertTrue(r.resposta("escolherFoto").startsWith("erro ocupado"));
        r.linha("escolher " + foto);
        String caminho = new org.json.JSONTokener(r.resposta("escolherFoto")).nextValue().toString();
        BitmapFactory.Options lado = new BitmapFactory.Options();
        lado.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(caminho, lado);
        // After rotation the photo is 2000x3000, and scaling by 0.72 gives 1440x2160.
        assertEquals(1440, lado.outWidth);
        assertEquals(2160, lado.outHeight);
        // esquecerFoto must delete the file whose path escolherFoto returned.
        r.linha("sistema esquecerFoto");
        assertFalse(new File(caminho).exists());

        // Picking a file that does not exist gives foto_ilegivel.
        r.linha("sistema escolherFoto").linha("escolher " + new File(dir.getRoot(), "sumiu.jpg"));
        assertTrue(r.resposta("escolherFoto").startsWith("erro foto_ilegivel"));
    }

    @Test
    public void atalhoCorrerAgora() {
        // The CORRER action aimed at MainActivity starts the run the way the shortcut does.
        Intent correr = new Intent("run.fairpace.app.CORRER").setClassName("run.fairpace.app", MainActivity.class.getName());
        Roteiro r = new Roteiro(correr).linha("sistema atalhoPendente");
        // The pending shortcut is handed out once, and the next query gives null.
        assertEquals("\"correr\"", r.resposta("atalhoPendente"));
        r.linha("sistema atalhoPendente");
        assertEquals("null", r.resposta("atalhoPendente"));
        r.linha("atalho");
        // The shortcut also reaches Dart as a call, logged as "dart", then the method, then its
        // JSON argument.
        assertTrue(r.saida.contains("dart sistema.atalho \"correr\""));
    }

    @Test
    public void quedasGuardadasVoltamUmaVez() throws Exception {
        Roteiro r = new Roteiro();
        // The thread dies on an uncaught exception.
        Thread queda = new Thread(() -> {
            throw new IllegalStateException("quebrou");
        }, "fio-que-cai");
        queda.start();
        // Joining waits until the thread is dead, so its crash is kept before the query below.
        queda.join();
        r.linha("sistema quedasGuardadas");
        JSONObject primeira = new org.json.JSONArray(r.resposta("quedasGuardadas")).getJSONObject(0);
        // Each kept crash carries the thread name as fio and the exception text in mensagem.
        assertEquals("fio-que-cai", primeira.getString("fio"));
        assertTrue(primeira.getString("mensagem").contains("quebrou"));
        r.linha("sistema quedasGuardadas");
        // Crashes are handed out only once, so a second query is empty.
        assertEquals("[]", r.resposta("quedasGuardadas"));
    }
}
