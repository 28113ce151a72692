package run.fairpace.app.sistema;

import java.io.File;
import java.io.FileFilter;

/** Filtro de arquivos do {@link Importador}; {@code funcao} escolhe qual critério vale. */
public final class ImportadorFileFilter implements FileFilter {
    public final int funcao;

    public ImportadorFileFilter(int funcao) {
        this.funcao = funcao;
    }

    @Override
    public final boolean accept(File file) {
        // 0 selects filtrarFilaFp1; every other value selects filtrarArquivo.
        switch (funcao) {
            case 0:
                return Importador.filtrarFilaFp1(file);
            default:
                return Importador.filtrarArquivo(file);
        }
    }
}
