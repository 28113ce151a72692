package run.fairpace.app.gravacao;

import kotlin.jvm.functions.Function1;

import run.fairpace.app.sistema.Importador;

import kotlin.random.Random;
import kotlin.text.MatchResult;

// Uma mesma classe atende várias funções; a opção escolhe qual delas executar.
public final class DespachoFuncao implements Function1<Object, Object> {
    public final int opcao;

    public DespachoFuncao(int i) {
        this.opcao = i;
    }

    @Override
    public final Object invoke(Object arg) {
        switch (this.opcao) {
            case 0:
                return Boolean.valueOf(GravacaoService.ehVeiculo((Classificador.Minuto) arg));
            case 1:
                return Boolean.valueOf(GravacaoService.ehParado((Classificador.Minuto) arg));
            case 2:
                return Boolean.valueOf(GravacaoService.ehAndando((Classificador.Minuto) arg));
            case 3:
                return Integer.valueOf(Importador.mesDaPlanilha((MatchResult) arg));
            case 4:
                return Importador.hexDoByte(((Byte) arg).byteValue());
            case 5:
                // A null argument fails here, before any number is drawn.
                arg.getClass();
                // 2147418112 + 65536 = 2^31, so the largest result is exactly Integer.MAX_VALUE
                // and the sum never overflows.
                // inteiro aleatório entre 65536 e Integer.MAX_VALUE
                return Integer.valueOf(Random.Default.nextInt(2147418112) + 65536);
            default:
                // Any option other than 0 to 5 only tests the argument for null.
                return Boolean.valueOf(arg == null);
        }
    }
}
