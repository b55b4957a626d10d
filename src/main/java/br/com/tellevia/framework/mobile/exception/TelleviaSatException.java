/*
 * Subtype of TelleviaException for SAT conversion errors, always built with both a code and a
 * message.
 */
package br.com.tellevia.framework.mobile.exception;

/**
 * Erro na conversao da NFC-e para a entrada do SAT.
 */
public class TelleviaSatException extends TelleviaException {

    public TelleviaSatException(int codigo, String mensagem) {
        super(codigo, mensagem);
    }
}
