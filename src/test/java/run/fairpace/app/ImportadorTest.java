/*
 * Tests the importacao channel. escolher opens a picker request, the "escolher <paths>" script
 * line answers it, and the import is finished by the time estado is read. Each imported track
 * becomes a pending recording that the gravador channel lists, and concluir returns the imported
 * ids and clears the queue. The inputs are built here: a zipped export with a CSV index, a plain
 * GPX and a gzipped TCX, single files, or a half-done queue written straight into the app's
 * importacao folder. The last test calls the date and sport rules directly.
 */
package run.fairpace.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import run.fairpace.app.sistema.Importador;

/** The importacao channel as Dart calls it, with an export and files that the test makes. */
@RunWith(RobolectricTestRunner.class)
public class ImportadorTest {
    @Rule public TemporaryFolder dir = new TemporaryFolder();
    private final Roteiro r = new Roteiro();

    /** A track of N points a second apart, heading north at SPEED m/s. */
    static String gpx(String nome, int pontos, double velocidade) {
        // Every point has an elevation, a time and an hr extension, so the parser gets all three
        // fields.
        StringBuilder s = new StringBuilder("<?xml version=\"1.0\"?><gpx version=\"1.1\"><trk><name>" + nome + "</name><trkseg>");
        for (int i = 0; i < pontos; i++) {
            // The seconds field takes i directly, so pontos must stay at 60 or fewer for the times
            // to be valid.
            s.append(String.format(java.util.Locale.ROOT, "<trkpt lat=\"%.7f\" lon=\"-46.63\"><ele>760</ele><time>2024-01-05T10:00:%02dZ</time>"
                    + "<extensions><gpxtpx:TrackPointExtension><gpxtpx:hr>140</gpxtpx:hr></gpxtpx:TrackPointExtension></extensions></trkpt>",
                    -23.55 + i * velocidade / 111195.0, i));
        }
        return s.append("</trkseg></trk></gpx>").toString();
    }

    static String tcx(int pontos) {
        StringBuilder s = new StringBuilder("<TrainingCenterDatabase><Activities><Activity Sport=\"Biking\"><Lap><Track>");
        for (int i = 0; i < pontos; i++) {
            // TCX points move 8 m per second, have no hr, and sit under Sport Biking.
            s.append(String.format(java.util.Locale.ROOT, "<Trackpoint><Time>2024-01-06T08:00:%02dZ</Time><Position><LatitudeDegrees>%.7f"
                    + "</LatitudeDegrees><LongitudeDegrees>-46.63</LongitudeDegrees></Position></Trackpoint>", i, -23.55 + i * 8 / 111195.0));
        }
        return s.append("</Track></Lap></Activity></Activities></TrainingCenterDatabase>").toString();
    }

    private static byte[] gz(String texto) throws Exception {
        ByteArrayOutputStream saida = new ByteArrayOutputStream();
        try (GZIPOutputStream z = new GZIPOutputStream(saida)) {
            z.write(texto.getBytes(StandardCharsets.UTF_8));
        }
        return saida.toByteArray();
    }

    private File exportacao() throws Exception {
        File zip = dir.newFile("export.zip");
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip))) {
            z.putNextEntry(new ZipEntry("activities.csv"));
            // The first row quotes a date and a name that both contain commas, which exercises the
            // CSV quoting. The second row leaves Activity Type empty and points to a gzipped TCX.
            z.write(("Activity ID,Activity Date,Activity Name,Activity Type,Filename\n"
                    + "1,\"Jan 5, 2024, 10:00:00 AM\",\"Corrida, cedo\",Run,activities/1.gpx\n"
                    + "2,\"Jan 6, 2024, 8:00:00 PM\",Pedal,,activities/2.tcx.gz\n").getBytes(StandardCharsets.UTF_8));
            z.putNextEntry(new ZipEntry("activities/1.gpx"));
            z.write(gpx("x", 30, 3).getBytes(StandardCharsets.UTF_8));
            z.putNextEntry(new ZipEntry("activities/2.tcx.gz"));
            z.write(gz(tcx(30)));
        }
        return zip;
    }

    private File arquivo(String nome, String conteudo) throws Exception {
        File f = dir.newFile(nome);
        Files.write(f.toPath(), conteudo.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    private JSONObject estado() throws Exception {
        r.linha("importacao estado");
        return new JSONObject(r.resposta("estado"));
    }

    @Test
    public void exportacaoDoStravaViraDuasGravacoes() throws Exception {
        r.linha("importacao escolher {\"origem\": \"strava\", \"versao\": \"1.2\", \"build\": 12}");
        // A second escolher while the first is still waiting for its file is refused as busy.
        r.linha("importacao escolher {\"origem\": \"strava\"}");
        assertTrue(r.resposta("escolher").startsWith("erro ocupado"));
        r.linha("escolher " + exportacao());
        assertEquals("true", r.resposta("escolher"));
        JSONObject estado = estado();
        assertTrue(estado.getBoolean("concluida"));
        assertEquals(2, estado.getInt("importados"));
        r.linha("importacao nomes");
        assertEquals("[\"Corrida, cedo\",\"Pedal\"]", r.resposta("nomes"));

        r.linha("gravador estado");
        JSONArray pendentes = new JSONObject(r.resposta("estado")).getJSONArray("pendentes");
        assertEquals(2, pendentes.length());
        JSONObject corrida = pendentes.getJSONObject(0);
        assertEquals("run", corrida.getString("esporte"));
        assertEquals(1704448800000L, corrida.getLong("inicioMs"));
        // 30 points one second apart at 3 m/s cover 29 × 3 = 87 m.
        assertEquals(87, corrida.getDouble("distanciaM"), 1);
        // The TCX entry still comes out as ride even though its Activity Type in the CSV is empty.
        assertEquals("ride", pendentes.getJSONObject(1).getString("esporte"));
        File meta = new File(r.activity.getFilesDir(), "gravacoes/" + corrida.getString("id") + "/meta.json");
        // The build sent with escolher is stored as appBuild in each recording's meta.
        assertEquals(12, new JSONObject(new String(Files.readAllBytes(meta.toPath()), StandardCharsets.UTF_8)).getInt("appBuild"));

        r.linha("importacao concluir");
        assertEquals(2, new JSONObject(r.resposta("concluir")).getJSONArray("importados").length());
        // After concluir the queue is gone, so estado reports existe false.
        assertTrue(estado().has("existe") && !estado().getBoolean("existe"));
    }

    @Test
    public void arquivosPulamOJaImportadoEContamOIlegivel() throws Exception {
        File lenta = arquivo("lenta.gpx", gpx("Volta", 20, 1.2));
        // 1.2 m/s is 4.32 km/h, below the 7 km/h corridaKmh, so the track is imported as a walk.
        // The cut-off ruim.gpx counts as one failure and does not stop the other file.
        r.linha("importacao escolher {\"origem\": \"arquivos\", \"corridaKmh\": 7}").linha("escolher " + lenta + " " + arquivo("ruim.gpx", "<gpx"));
        JSONObject estado = estado();
        assertEquals(1, estado.getInt("importados"));
        assertEquals(1, estado.getInt("falhas"));
        r.linha("importacao concluir");
        String id = new JSONObject(r.resposta("concluir")).getJSONArray("importados").getString(0);
        r.linha("gravador estado");
        assertEquals("walk", new JSONObject(r.resposta("estado")).getJSONArray("pendentes").getJSONObject(0).getString("esporte"));

        r.linha("gravador apagar {\"id\": \"" + id + "\"}");
        // With its id listed in pular, the same file is counted as skipped and not imported again,
        // even though its recording was just deleted.
        r.linha("importacao escolher {\"origem\": \"arquivos\", \"pular\": [\"" + id + "\"]}").linha("escolher " + lenta);
        assertEquals(1, estado().getInt("pulados"));
        assertEquals(0, estado().getInt("importados"));
    }

    @Test
    public void continuaAFilaQueFicouPelaMetade() throws Exception {
        r.linha("importacao continuar {}");
        // With no queue on disk there is nothing to resume, so the reply is false.
        assertEquals("false", r.resposta("continuar"));
        File fila = new File(r.activity.getFilesDir(), "importacao");
        fila.mkdirs();
        Files.write(new File(fila, "000.fp1").toPath(), gpx("Resto", 10, 3).getBytes(StandardCharsets.UTF_8));
        // A queue with nothing done yet and one track waiting is what continuar resumes; the
        // track's name then comes back through nomes.
        Files.write(new File(fila, "fila.json").toPath(), new JSONObject().put("origem", "arquivos").put("feitos", 0)
                .put("importados", new JSONArray()).put("nomes", new JSONArray()).toString().getBytes(StandardCharsets.UTF_8));
        r.linha("importacao continuar {}");
        assertEquals("true", r.resposta("continuar"));
        r.linha("importacao nomes");
        assertEquals("[\"Resto\"]", r.resposta("nomes"));
    }

    @Test
    public void regrasDeDataEEsporte() {
        assertEquals(Long.valueOf(1704528000000L), Importador.INSTANCE.dataDaPlanilha("Jan 6, 2024, 8:00:00 AM"));
        // 8 PM parses to exactly 43,200,000 ms (12 hours) after 8 AM, and an unknown month name
        // yields null.
        assertEquals(Long.valueOf(1704571200000L), Importador.INSTANCE.dataDaPlanilha("Jan 6, 2024, 8:00:00 PM"));
        assertEquals(null, Importador.INSTANCE.dataDaPlanilha("Foo 6, 2024, 8:00:00 PM"));
        // With these options each bound counts from its own value: 6.9 km/h is walk, 7.0 is run,
        // and 12.0 is ride.
        Importador.Opcoes opcoes = new Importador.Opcoes("", 0, 7.0, 12.0, Collections.emptySet());
        assertEquals("walk", Importador.INSTANCE.esportePelaVelocidade(6.9, opcoes));
        assertEquals("run", Importador.INSTANCE.esportePelaVelocidade(7.0, opcoes));
        assertEquals("ride", Importador.INSTANCE.esportePelaVelocidade(12.0, opcoes));
    }
}
