/*
 * Drives the heart-rate strap through the sistema channel. The Roteiro script grants permissions,
 * turns Bluetooth on, reports a found strap and feeds bpm values, and the tests then read the
 * sensorEstado JSON. Some tests also start and finish a recording while the strap is connected,
 * then read the "p," and "e," lines of its pontos.csv. The last test calls the byte parser
 * directly.
 */
package run.fairpace.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import run.fairpace.app.gravacao.Batimentos;

/** The heart-rate strap jobs of the sistema channel, and its bpm in a recording. */
@RunWith(RobolectricTestRunner.class)
public class BatimentosTest {
    private final Roteiro r = new Roteiro();

    /**
     * Sends a fresh sensorEstado request on each call, so every read shows the state at that
     * moment.
     */
    private JSONObject estado() throws Exception {
        r.linha("sistema sensorEstado");
        return new JSONObject(r.resposta("sensorEstado"));
    }

    /**
     * Order matters here: the permissions and Bluetooth must be in place before the scan, and the
     * strap must be found before the test connects to its address. The bpm line comes last, after
     * the connection.
     */
    private void conectar() {
        r.linha("permitir BLUETOOTH_SCAN BLUETOOTH_CONNECT ACCESS_FINE_LOCATION").linha("bluetooth ligar")
                .linha("sistema sensorProcurar").linha("cinta AA:BB:CC:DD:EE:01 Polar")
                .linha("sistema sensorConectar {\"endereco\": \"AA:BB:CC:DD:EE:01\"}").linha("bpm 142");
    }

    @Test
    public void semPermissaoOuBluetoothDesligadoAnotaOErro() throws Exception {
        r.linha("sistema sensorProcurar");
        assertEquals("false", r.resposta("sensorProcurar"));
        assertEquals("sem_permissao", estado().getString("erro"));
        // ACCESS_FINE_LOCATION is still missing, yet the error moves on to Bluetooth, so the scan
        // and connect grants alone clear the permission check.
        r.linha("permitir BLUETOOTH_SCAN BLUETOOTH_CONNECT").linha("sistema sensorProcurar");
        assertEquals("bluetooth_desligado", estado().getString("erro"));
    }

    @Test
    public void procuraConectaLeEDesconecta() throws Exception {
        conectar();
        assertEquals("true", r.resposta("sensorProcurar"));
        JSONObject estado = estado();
        assertEquals("Polar", estado.getJSONArray("encontrados").getJSONObject(0).getString("nome"));
        assertTrue(estado.getBoolean("conectado"));
        assertEquals(142, estado.getInt("bpm"));
        r.linha("sistema sensorPararProcura");
        assertFalse(estado().getBoolean("procurando"));
        r.linha("sistema sensorDesconectar");
        assertFalse(estado().getBoolean("conectado"));
    }

    @Test
    public void procuraParaSozinhaEBpmVelhoNaoVale() throws Exception {
        conectar();
        // Thirty-one seconds is long enough for the scan to stop by itself and for the last bpm to
        // be dropped as too old, so procurando is false and bpm is JSON null.
        r.esperar(31_000);
        JSONObject estado = estado();
        assertFalse(estado.getBoolean("procurando"));
        assertTrue(estado.isNull("bpm"));
    }

    @Test
    public void bpmEntraNaColunaHrDaGravacao() throws Exception {
        conectar();
        r.linha("gravador iniciar {\"esporte\": \"run\", \"sensorEndereco\": \"AA:BB:CC:DD:EE:01\", \"sensorNome\": \"Polar\"}")
                .esperar(1000);
        String id = r.resposta("iniciar").replace("\"", "");
        r.linha("bpm 151").linha("gps -23.55 -46.63 5 3").esperar(1000);
        r.linha("sistema sensorDesconectar");
        // A disconnect asked for while a recording runs is not carried out, and the strap stays
        // connected.
        assertTrue(estado().getBoolean("conectado"));
        r.linha("gravador finalizar").esperar(1000);
        String ponto = Files.readAllLines(new File(r.activity.getFilesDir(), "gravacoes/" + id + "/pontos.csv").toPath())
                .stream().filter(l -> l.startsWith("p,")).findFirst().get();
        // hr is the last column of a point line, so the 151 fed before the fix must end the line.
        assertTrue(ponto, ponto.endsWith(",151"));
    }

    @Test
    public void quedaDuranteAGravacaoMantemACinta() throws Exception {
        conectar();
        r.linha("gravador iniciar {\"esporte\": \"run\", \"sensorEndereco\": \"AA:BB:CC:DD:EE:01\"}").esperar(1000);
        String id = r.resposta("iniciar").replace("\"", "");
        android.bluetooth.BluetoothDevice cinta = r.activity.getSystemService(android.bluetooth.BluetoothManager.class)
                .getAdapter().getRemoteDevice("AA:BB:CC:DD:EE:01");
        // The shadow of the strap's GATT connection lets the test drop the link and bring it back
        // without using the channel.
        android.bluetooth.BluetoothGatt gatt = org.robolectric.Shadows.shadowOf(cinta).getBluetoothGatts().get(0);
        org.robolectric.Shadows.shadowOf(gatt).notifyDisconnection("AA:BB:CC:DD:EE:01");
        r.esperar(1000);
        org.robolectric.Shadows.shadowOf(gatt).notifyConnection("AA:BB:CC:DD:EE:01");
        r.esperar(1000);
        assertTrue(estado().getBoolean("conectado"));
        r.linha("gravador finalizar").esperar(1000);
        String eventos = Files.readAllLines(new File(r.activity.getFilesDir(), "gravacoes/" + id + "/pontos.csv").toPath())
                .stream().filter(l -> l.startsWith("e,")).collect(java.util.stream.Collectors.joining("|"));
        // The drop is written as an event line, even though the strap came back and the state
        // reads connected again.
        assertTrue(eventos, eventos.contains(",sensor,desconectado;"));
    }

    @Test
    public void medidaDe8Ou16Bits() {
        // The first byte holds the flags of the standard heart-rate measurement. Flag 0 means one
        // 8-bit value, so 72 is read as is. Flag 1 means a 16-bit little-endian value: 0x2C + 0x01
        // × 256 = 300. With flag 1 and only one byte after it, the reading is too short and yields
        // null.
        assertEquals(Integer.valueOf(72), Batimentos.INSTANCE.lerBpm(new byte[] {0, 72}));
        assertEquals(Integer.valueOf(300), Batimentos.INSTANCE.lerBpm(new byte[] {1, 0x2C, 0x01}));
        assertNull(Batimentos.INSTANCE.lerBpm(new byte[] {1, 0x2C}));
    }
}
