/*
 * Plain holder for a file's data: a boxed Long id plus nombre, tipo, fecha and estado as strings,
 * with no parsing or checks. Because id may be null, String.valueOf(getId()) yields the text
 * "null" in that case.
 */
package ar.com.brarono.patagoniaapi.model;

public class Archivo {
  private Long id;
  private String nombre;
  private String tipo;
  private String fecha;
  private String estado;

  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
  }

  public String getNombre() {
    return nombre;
  }

  public void setNombre(String nombre) {
    this.nombre = nombre;
  }

  public String getTipo() {
    return tipo;
  }

  public void setTipo(String tipo) {
    this.tipo = tipo;
  }

  public String getFecha() {
    return fecha;
  }

  public void setFecha(String fecha) {
    this.fecha = fecha;
  }

  public String getEstado() {
    return estado;
  }

  public void setEstado(String estado) {
    this.estado = estado;
  }
}
