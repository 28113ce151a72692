package run.fairpace.app.gravacao;

import o4.l_2;

import run.fairpace.app.sistema.Importador;

import s4.a_2;
import s4.d_2;

// Uma mesma classe atende várias funções; a opção escolhe qual delas executar.
public final class DespachoFuncao implements l_2 {
    public final int opcao;

    public DespachoFuncao(int i) {
        this.opcao = i;
    }

    @Override
    public final Object e(Object arg) {
        switch (this.opcao) {
            case 0:
                return Boolean.valueOf(GravacaoService.ehVeiculo((Classificador.Minuto) arg));
            case 1:
                return Boolean.valueOf(GravacaoService.ehParado((Classificador.Minuto) arg));
            case 2:
                return Boolean.valueOf(GravacaoService.ehAndando((Classificador.Minuto) arg));
            case 3:
                return Integer.valueOf(Importador.mesDaPlanilha((x4.e_2) arg));
            case 4:
                return Importador.hexDoByte(((Byte) arg).byteValue());
            case 5:
                // A null argument fails here, before any number is drawn.
                arg.getClass();
                // 2147418112 + 65536 = 2^31, so the largest result is exactly Integer.MAX_VALUE
                // and the sum never overflows.
                a_2 sorteio = d_2.c;
                // inteiro aleatório entre 65536 e Integer.MAX_VALUE
                return Integer.valueOf(d_2.c.a().nextInt(2147418112) + 65536);
            default:
                // Any option other than 0 to 5 only tests the argument for null.
                return Boolean.valueOf(arg == null);
        }
    }
}
