/*
 * Moves images in and out of the app. It writes PNG bytes to a cache folder and opens the share
 * sheet, copies a picked photo into another cache folder after shrinking and rotating it, and
 * saves PNG bytes to the gallery through MediaStore. It also lists the intents used to pick a
 * photo. Each cache folder is emptied before a write, so it keeps only the latest file, and
 * esquecerFoto empties the photo folder. Share URIs come from FileProvider, using the authority
 * given by Compartilhar.
 */
package run.fairpace.app.sistema;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import kotlin.io.CloseableKt;

import kotlin.text.StringsKt;

import java.util.Arrays;

import java.util.Collections;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.regex.Pattern;

/**
 * A foto escolhida na galeria e as imagens para compartilhar ou salvar.
 */
public final class Imagens {

    /**
     * Limit for the longer side of the copied photo, in pixels.
     */
    private static final int LADO_MAX = 2160;
    private static final String PASTA_IMAGEM = "compartilhar";
    private static final String PASTA_FOTO = "foto_compartilhar";
    public static final Imagens INSTANCE = new Imagens();

    private Imagens() {
    }

    /** Troca o que não for letra, número, ponto, traço ou sublinhado por "_"
     *  e corta em 80 caracteres. */
    private static String seguro(String nome) {
        // Example: "minha corrida #3.png" becomes "minha_corrida__3.png". One character is
        // replaced for each character, so the length does not change and no '/' remains.
        String s = Pattern.compile("[^A-Za-z0-9._-]").matcher(nome).replaceAll("_");
        s = StringsKt.take(s, 80);
        // Because the replacement keeps the length, only an empty name reaches the fallback.
        return s.length() == 0 ? "fairpace.png" : s;
    }

    /**
     * Grava a imagem em {@code cache/compartilhar/}, apagando o que havia lá,
     * e abre o seletor de compartilhamento do Android.
     */
    public static void compartilhar(
            Activity activity,
            String nome,
            byte[] bytes,
            String titulo) throws FileNotFoundException {
        try {
            File pasta = new File(activity.getCacheDir(), PASTA_IMAGEM);
            pasta.mkdirs();
            // Earlier shared files are deleted first, so the folder holds only the file being
            // shared now.
            File[] residuos = pasta.listFiles();
            if (residuos != null) {
                for (File residuo : residuos) {
                    residuo.delete();
                }
            }
            File arquivo = new File(pasta, seguro(nome));
            FileOutputStream saida = new FileOutputStream(arquivo);
            try {
                saida.write(bytes);
            } catch (Throwable erro) {
                // closeFinally closes the stream but keeps the write error as the one thrown.
                CloseableKt.closeFinally(saida, erro);
                throw erro;
            }
            saida.close();
            // The intent carries a content URI from FileProvider rather than a file path, and the
            // other app reads it with the permission granted below.
            Uri uri = FileProvider.getUriForFile(
                    activity,
                    Compartilhar.INSTANCE.autoridade(activity),
                    arquivo);
            Intent intent = new Intent(Intent.ACTION_SEND);
            // The type is always image/png, whatever the name's extension.
            intent.setType("image/png");
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            // O app que recebe precisa de permissão para ler o uri.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(Intent.createChooser(intent, titulo));
        } catch (Throwable erro) {
            // relancar throws the original throwable unchanged, so callers get the real exception
            // even when it is a checked type this method does not declare.
            throw relancar(erro);
        }
    }

    /**
     * Copia a foto escolhida para {@code cache/foto_compartilhar/}, reduzida a
     * no máximo {@link #LADO_MAX} no lado maior e já girada pelo Exif.
     * Devolve o caminho do arquivo.
     */
    public static String copiarFoto(Context context, Uri uri) throws IOException {
        ContentResolver contentResolver = context.getContentResolver();
        BitmapFactory.Options lado = new BitmapFactory.Options();
        // The first pass reads only the image size and allocates no pixels.
        lado.inJustDecodeBounds = true;

        InputStream entrada = contentResolver.openInputStream(uri);
        if (entrada == null) {
            throw new IllegalStateException("foto ilegível");
        }
        try {
            BitmapFactory.decodeStream(entrada, null, lado);
        } catch (Throwable erro) {
            CloseableKt.closeFinally(entrada, erro);
            throw erro;
        }
        entrada.close();
        // When the data is not a decodable image, the size stays at zero or below, so the method
        // fails before the full decode.
        if (lado.outWidth <= 0 || lado.outHeight <= 0) {
            throw new IllegalStateException("foto ilegível");
        }

        int amostra = 1;
        // Example: for 8000 px, 8000/2 = 4000 ≥ 2160 gives a sample of 2, then 8000/4 = 2000 stops
        // the loop, so the image is decoded at about 4000 px. For 4000 px, 4000/2 = 2000 < 2160,
        // so the sample stays 1.
        while (Math.max(lado.outWidth, lado.outHeight) / (amostra * 2) >= LADO_MAX) {
            amostra *= 2;
        }
        // New options, so inJustDecodeBounds from the first pass is not carried over.
        lado = new BitmapFactory.Options();
        lado.inSampleSize = amostra;
        // The stream is opened again because the first pass consumed the previous one.
        entrada = contentResolver.openInputStream(uri);
        if (entrada == null) {
            throw new IllegalStateException("foto ilegível");
        }
        Bitmap bitmap;
        try {
            bitmap = BitmapFactory.decodeStream(entrada, null, lado);
        } catch (Throwable erro) {
            CloseableKt.closeFinally(entrada, erro);
            throw erro;
        }
        entrada.close();
        if (bitmap == null) {
            throw new IllegalStateException("foto ilegível");
        }

        // O Exif diz qual lado é para cima; sem Exif legível, a foto fica como veio.
        Integer giro = null;
        try {
            // A third stream, used only for Exif. Any exception while reading it is swallowed and
            // giro stays null.
            entrada = contentResolver.openInputStream(uri);
            if (entrada != null) {
                int lido;
                try {
                    lido = new ExifInterface(entrada).getAttributeInt(
                            ExifInterface.TAG_ORIENTATION,
                            ExifInterface.ORIENTATION_NORMAL);
                } catch (Throwable erro) {
                    CloseableKt.closeFinally(entrada, erro);
                    throw erro;
                }
                entrada.close();
                giro = lido;
            }
        } catch (Exception erro) {
        }
        float graus;
        // Only the 90, 180 and 270 values rotate the photo. Every other value, mirrored ones
        // included, leaves it as decoded.
        switch (giro != null ? giro : ExifInterface.ORIENTATION_NORMAL) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                graus = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                graus = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                graus = 270;
                break;
            default:
                graus = 0;
                break;
        }

        int lado_da_foto = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (graus != 0 || lado_da_foto > LADO_MAX) {
            // Example: a decoded side of 4000 gives 2160/4000 = 0.54, so the result is 2160 px. A
            // side of 2160 or less keeps scale 1 and only rotates.
            float lado_pra_escala = lado_da_foto > LADO_MAX
                    ? LADO_MAX / (float) lado_da_foto
                    : 1f;

            Matrix escala_e_angulo = new Matrix();
            escala_e_angulo.postScale(lado_pra_escala, lado_pra_escala);
            // The scale is applied first, then the rotation. At 90 or 270 degrees the width and
            // height swap.
            escala_e_angulo.postRotate(graus);

            Bitmap mais_uma_copia = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), escala_e_angulo, true);

            // createBitmap can return the same object when the matrix changes nothing, so the
            // source is recycled only when a new bitmap came back.
            if (mais_uma_copia != bitmap) {
                bitmap.recycle();
            }
            bitmap = mais_uma_copia;
        }

        File pasta = new File(context.getCacheDir(), PASTA_FOTO);
        pasta.mkdirs();
        // Earlier copies are removed before the new one is written, and the timestamp gives the
        // new copy its own path.
        File[] residuos = pasta.listFiles();
        if (residuos != null) {
            for (File residuo : residuos) {
                residuo.delete();
            }
        }
        File arquivo = new File(pasta, "foto-" + System.currentTimeMillis() + ".jpg");
        FileOutputStream saida = new FileOutputStream(arquivo);
        try {
            // Always JPEG at quality 90, whatever the source format was.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, saida);
        } catch (Throwable erro) {
            CloseableKt.closeFinally(saida, erro);
            throw erro;
        }
        saida.close();
        // The bitmap is freed once it is written, and only the file path goes back to the caller.
        bitmap.recycle();
        return arquivo.getAbsolutePath();
    }

    /**
     * Salva a imagem em Pictures/Fairpace pela MediaStore. No Android 9 ou
     * anterior não salva e devolve false.
     */
    public static boolean salvarNaGaleria(Context context, String nome, byte[] bytes) throws IOException {
        // Q is API 29. Earlier versions return false without touching storage.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return false;
        }
        ContentResolver contentResolver = context.getContentResolver();
        ContentValues valores = new ContentValues();
        valores.put(MediaStore.Images.Media.DISPLAY_NAME, INSTANCE.seguro(nome));
        valores.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        valores.put(
                MediaStore.Images.Media.RELATIVE_PATH,
                Environment.DIRECTORY_PICTURES + "/Fairpace");
        // IS_PENDING = 1 keeps the entry hidden from other apps until the bytes are written.
        valores.put(MediaStore.Images.Media.IS_PENDING, 1);
        Uri uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, valores);
        if (uri == null) {
            throw new IllegalStateException("galeria indisponível");
        }
        OutputStream saida;
        try {
            saida = contentResolver.openOutputStream(uri);
            if (saida == null) {
                throw new IllegalStateException("galeria indisponível");
            }
        } catch (Exception erro) {
            // When no stream can be opened, the row is deleted so no empty gallery entry is left
            // behind.
            contentResolver.delete(uri, null, null);
            throw erro;
        }
        try {
            try {
                saida.write(bytes);
            } catch (Throwable erro) {
                CloseableKt.closeFinally(saida, erro);
                throw erro;
            }
            saida.close();
            ContentValues pronto = new ContentValues();
            // Clearing the flag publishes the finished image.
            pronto.put(MediaStore.Images.Media.IS_PENDING, 0);
            contentResolver.update(uri, pronto, null, null);
            return true;
        } catch (Exception erro) {
            // A failed write or update also deletes the row, and then the error is thrown again.
            contentResolver.delete(uri, null, null);
            throw erro;
        }
    }

    /** Apaga a cópia da foto escolhida. */
    public static void esquecerFoto(Context context) {
        // No mkdirs here: listFiles returns null for a missing folder, and then nothing is
        // deleted.
        File pasta = new File(context.getCacheDir(), PASTA_FOTO);
        File[] residuos = pasta.listFiles();
        if (residuos != null) {
            for (File residuo : residuos) {
                residuo.delete();
            }
        }
    }

    /**
     * Intents para escolher uma imagem: a partir do Android 13, o seletor de
     * fotos do sistema e, depois dele, o ACTION_GET_CONTENT.
     */
    public static List<Intent> seletores() {
        // CATEGORY_OPENABLE limits results to content that can be opened as a stream, which
        // copiarFoto needs.
        Intent escolherConteudo = new Intent(Intent.ACTION_GET_CONTENT)
                .setType("image/*")
                .addCategory(Intent.CATEGORY_OPENABLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On Android 13 and later, the system photo picker comes first in the list and
            // GET_CONTENT second.
            return Arrays.asList(new Intent[] {
                    new Intent(MediaStore.ACTION_PICK_IMAGES).setType("image/*"),
                    escolherConteudo});
        }
        return Collections.singletonList(escolherConteudo);
    }

    /** Relança qualquer exceção sem que ela precise ser declarada. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException relancar(Throwable erro) throws T {
        // The cast is unchecked and erased, so any Throwable can be thrown without being declared.
        // The method never returns normally.
        throw (T) erro;
    }
}
