/*
 * Unchecked exception that carries an int code next to its message, read through getCodigo(); the
 * message-only constructor leaves the code at 0.
 */
package br.com.tellevia.framework.mobile.exception;

/**
 * Erro da biblioteca, com o codigo que o chamador le em getCodigo().
 */
public class TelleviaException extends RuntimeException {

    private final int codigo;

    public TelleviaException(int codigo, String mensagem) {
        super(mensagem);
        this.codigo = codigo;
    }

    public TelleviaException(String mensagem) {
        super(mensagem);
        this.codigo = 0;
    }

    public int getCodigo() {
        return codigo;
    }
}
