/*
 * Writes alternating key and value arguments into settings store tipo through
 * Utils.RegAlterarValor, one commit per pair. An odd count fails on the last key, after the
 * earlier pairs are already saved.
 */
package br.com.tellevia.framework.mobile.gne;

import android.content.Context;

/**
 * Test helper: writes configuration pairs (chave, valor, chave, valor, ...) the way a caller does.
 */
public final class Configuracao {

    private Configuracao() {
    }

    public static void gravar(Context context, int tipo, String... chaveValor) {
        for (int i = 0; i < chaveValor.length; i += 2) {
            Utils.RegAlterarValor(chaveValor[i], chaveValor[i + 1], tipo, context);
        }
    }
}
