/*
 * Holds one contact entry as a phone number, a name and a detail text, plus a group field that
 * starts empty and only changes through setGroup.
 */
package tortavia.citosmart.central;

public class Contacto {

    private String celular;
    private String name;
    private String group;
    private String detalle;

    /**
     * Fields are first blanked, then the three arguments are stored as given, including null.
     */
    public Contacto(String Celular,String name,String Detalle) {
        this.celular = "";
        this.name = "";
        this.group = "";
        this.detalle="";
        this.celular=Celular;
        this.name=name;
        this.detalle=Detalle;
    }

    public String getGroup() {
        return group;
    }
    public void setGroup(String group) {
        this.group = group;
    }

    public String getCelular() {
        return celular;
    }
    public void setCelular(String Celular) {
        this.celular = Celular;
    }

    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }

    public String getDetalle() {
        return detalle;
    }
    public void setDetalle(String Detalle) {
        this.detalle = Detalle;
    }
}
