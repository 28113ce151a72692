/*
 * Runs one script through a new Roteiro, prints each collected output line and fails only if
 * nothing was collected.
 */
package run.fairpace.app;

import static org.junit.Assert.assertFalse;

import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start: MainActivity under Robolectric, driven by the script given as -Droteiro. */
@RunWith(RobolectricTestRunner.class)
public class Inicio {
    @Test
    public void roda() throws Exception {
        // A relative path resolves against the test run's working directory.
        String roteiro = System.getProperty("roteiro", "exemplos/caminhada.txt");
        List<String> saida = new Roteiro().rodar(Paths.get(roteiro));
        for (String linha : saida) System.out.println(linha);
        assertFalse(saida.isEmpty());
    }
}
