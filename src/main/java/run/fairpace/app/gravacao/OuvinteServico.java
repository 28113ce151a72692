/*
 * A single-method callback that forwards its argument to one GravacaoService handler chosen by
 * tipo and returns that handler's result. The argument is cast without checks. Tipo 1 needs a
 * String, tipo 3 a Classificador.Minuto, and 0, 2 or any other value a Location; anything else
 * throws ClassCastException.
 */
package run.fairpace.app.gravacao;

import android.location.Location;

import kotlin.jvm.functions.Function1;

public final class OuvinteServico implements Function1<Object, Object> {
    public final int tipo;
    public final GravacaoService servico;

    public OuvinteServico(GravacaoService gravacaoService, int i) {
        this.tipo = i;
        this.servico = gravacaoService;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.tipo) {
            case 0:
                return GravacaoService.aoLocalizarLigado(this.servico, (Location) obj);
            case 1:
                return GravacaoService.ligarBatimentosNoMotor((String) obj, this.servico);
            case 2:
                return GravacaoService.aoLocalizarTroca(this.servico, (Location) obj);
            case 3:
                return GravacaoService.ehForaDoEsporte(this.servico, (Classificador.Minuto) obj);
            default:
                return GravacaoService.aoLocalizarBusca(this.servico, (Location) obj);
        }
    }
}
