/*
 * Declares no fields or methods, so its instances carry no data.
 */
package ar.com.brarono.patagoniaapi.io;

public class EmpresaArchivosDevolucionResponse {
}
