/*
 * Reads and writes two private SharedPreferences stores, "Configuracao1" and "Configuracao2", and
 * looks up values in the callers' "name=value" string arrays. It also rounds amounts by the SAT
 * rule and writes or removes files in the app's files directory. arredondarTruncar reads its rule
 * from store 2 through pesquisarValor. gerarArquivo turns any IOException into a TelleviaException
 * with code -1.
 */
package br.com.tellevia.framework.mobile.gne;

import android.content.Context;
import android.content.SharedPreferences;

import br.com.tellevia.framework.mobile.exception.TelleviaException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;

/**
 * Configuracao, entrada "nome=valor" e arquivos usados na geracao da NFC-e e do SAT.
 */
public class Utils {

    /*
     * Configuracao guardada nas SharedPreferences do app, um arquivo por tipo:
     * 1 = configuracao da NFC-e, 2 = configuracao do SAT.
     * */
    public static String pesquisarValor(String chave, int tipo, Context context) {
        // A missing key gives "", never null, so callers can use equals on the result without a
        // null check.
        return fnConfiguracao(tipo, context).getString(chave, "");
    }

    public static void RegAlterarValor(String chave, String valor, int tipo, Context context) {
        // commit() writes synchronously, so a pesquisarValor right after this call already sees
        // the new value.
        fnConfiguracao(tipo, context).edit().putString(chave, valor).commit();
    }

    private static SharedPreferences fnConfiguracao(int tipo, Context context) {
        return context.getSharedPreferences("Configuracao" + tipo, Context.MODE_PRIVATE);
    }

    // Valor apos o primeiro '=' da primeira entrada "nome=valor" de nome igual a tag, ou "".
    public static String procurarTagPersistencia(String tag, String[] entrada) {
        for (String strEntrada : entrada) {
            // Only the first '=' splits, so "pszDescricao=99;a=b" yields "99;a=b". An entry
            // without '=' is skipped, and the first matching entry wins over later duplicates.
            int pos = strEntrada.indexOf('=');
            if (pos != -1 && strEntrada.substring(0, pos).equals(tag)) {
                return strEntrada.substring(pos + 1);
            }
        }
        return "";
    }

    public static boolean fnTaVazio(String valor) {
        // trim() drops spaces and control characters, so " " counts as empty, just like null and
        // "".
        return valor == null || valor.trim().isEmpty();
    }

    // PROD\indRegra do SAT: "T" trunca, qualquer outro valor arredonda (meio para cima).
    public static double arredondarTruncar(double valor, int casas, Context context) {
        String strIndRegra = pesquisarValor("PROD\\indRegra", 2, context);
        RoundingMode modo = strIndRegra.equals("T") ? RoundingMode.DOWN : RoundingMode.HALF_UP;
        // BigDecimal.valueOf goes through the double's decimal text. So 10.5559 with 3 places
        // gives 10.556 under HALF_UP and 10.555 under DOWN, which cuts toward zero.
        return BigDecimal.valueOf(valor).setScale(casas, modo).doubleValue();
    }

    // Arquivos na pasta files do app.
    public static void gerarArquivo(String conteudo, String nome, Context context) {
        // FileOutputStream opened without append replaces any existing file of the same name.
        try (FileOutputStream saida = new FileOutputStream(new File(context.getFilesDir(), nome))) {
            saida.write(conteudo.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new TelleviaException(-1, "Erro ao gerar o arquivo " + nome + ": " + e.getMessage());
        }
    }

    public static void apagarArquivo(String nome, Context context) {
        File arquivo = new File(context.getFilesDir(), nome);
        if (arquivo.exists()) {
            arquivo.delete();
        }
    }
}
