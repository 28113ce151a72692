/*
 * Adapts a one-argument function call to GravacaoService.lerLinhaTrajeto. The index, list, map and
 * service are fixed at construction, and each call supplies one line of text.
 */
package run.fairpace.app.gravacao;

import java.util.ArrayList;
import java.util.HashMap;

import kotlin.jvm.functions.Function1;

public final class ResolverGravacao implements Function1<Object, Object> {
    public final HashMap mapa;
    public final GravacaoService servico;
    public final ArrayList lista;
    public final int indice;

    public ResolverGravacao(int indice, ArrayList lista, HashMap mapa, GravacaoService servico) {
        this.indice = indice;
        this.lista = lista;
        this.mapa = mapa;
        this.servico = servico;
    }

    @Override
    public final Object invoke(Object linha) {
        // The argument is cast to String, so passing any other type throws ClassCastException
        // before the service is reached.
        return GravacaoService.lerLinhaTrajeto(indice, lista, mapa, servico, (String) linha);
    }
}
