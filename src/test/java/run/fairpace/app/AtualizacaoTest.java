/*
 * Runs the update jobs of the sistema channel against the built package, which the Roteiro serves
 * first. Each test checks the reply text of every job and what is left in the app's atualizacao
 * folder. baixar sends one baixarAtualizacao request and waits a second for its reply, so each
 * test downloads first and then checks, installs or cleans up.
 */
package run.fairpace.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** sistema's update jobs, against a package served on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class AtualizacaoTest {
    private final Roteiro r = new Roteiro().linha("servir target/fairpace.apk");
    /**
     * The tests expect a good download to land here, and they check this file and its folder as
     * well as the replies.
     */
    private final File pacote = new File(r.activity.getFilesDir(), "atualizacao/fairpace.apk");

    private String baixar(String sha256, String bytes) {
        r.linha("sistema baixarAtualizacao {\"url\": \"$url\", \"sha256\": \"" + sha256 + "\", \"bytes\": " + bytes + "}");
        r.esperar(1000);
        return r.resposta("baixarAtualizacao");
    }

    @Test
    public void baixaConfereEInstala() {
        // With the served file's own digest and size, the reply is that file's length as text.
        assertEquals(String.valueOf(new File("target/fairpace.apk").length()), baixar("$sha256", "$bytes"));
        assertTrue(pacote.exists());
        r.linha("sistema atualizacaoBaixada {\"build\": 1}").esperar(500);
        assertEquals("true", r.resposta("atualizacaoBaixada"));
        r.linha("sistema atualizacaoBaixada {\"build\": 2}").esperar(500);
        assertEquals("false", r.resposta("atualizacaoBaixada"));
        r.linha("sistema instalarAtualizacao");
        assertEquals("true", r.resposta("instalarAtualizacao"));
        assertTrue(r.saida.stream().anyMatch(l -> l.startsWith("atividade android.intent.action.VIEW tipo=application/vnd.android.package-archive")));
    }

    @Test
    public void pacoteErradoNaoFica() {
        assertTrue(baixar("00", "$bytes").startsWith("erro hash"));
        assertTrue(baixar("$sha256", "10").startsWith("erro tamanho"));
        // A download that fails on hash, and then one that fails on size, must leave the folder
        // absent or empty.
        assertFalse(pacote.getParentFile().exists() && pacote.getParentFile().list().length > 0);
        r.linha("sistema estadoAtualizacao");
        // The state keeps only the latest failure, so it shows "tamanho" from the second download,
        // not "hash".
        assertTrue(r.resposta("estadoAtualizacao").contains("\"erro\":\"tamanho\""));
        r.linha("sistema instalarAtualizacao");
        assertEquals("false", r.resposta("instalarAtualizacao"));
    }

    @Test
    public void limparApagaOPacoteQueNaoEMaisNovo() {
        baixar("$sha256", "$bytes");
        run.fairpace.app.sistema.Atualizacao.INSTANCE.limpar(r.activity);
        assertFalse(pacote.exists());
    }
}
