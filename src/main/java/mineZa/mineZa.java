/*
 * Builds one marking-movement row for an access-control transaction, writes it to
 * smn_gip.smn_mov_marcaje, and then flags the source transaction as processed. Callers fill the
 * instance through its setters (connection, identifiers, organisational ids, marking type, date,
 * time and sequence) before calling generarMovimiento. That method combines those fields with its
 * arguments and the loaded schedule list. The insert and the status update run one after the other
 * on the connection from setCnPostgre, and a failed insert skips the update, so the transaction
 * stays unprocessed.
 */
package mineZa;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.apache.log4j.Logger;

//El movimiento de marcaje que se arma para una transaccion
public class mineZa {
    public static final Logger logger = Logger.getLogger(mineZa.class);

    /**
     * Both the insert and the status update in generarMovimiento use this connection, so it must
     * be set before that call.
     */
    private Connection cnPostgre;
    private int transaccion;
    private String controlAcceso;
    /**
     * This control number is stored as text in mvm_num_control; the integer personal argument of
     * generarMovimiento goes to mvm_personal_rf instead.
     */
    private String personal;
    private String codDispositivo;
    private int documentoId;
    private String sede;
    private int empresa;
    private int sucursal;
    private int area;
    private int unidadServicio;
    private int centroCosto;
    private int cargo;
    private int categoriaCargo;
    private String tipoMarcaje;
    private String marcajeFecha;
    private String marcajeHora;
    /**
     * Kept as text and cast to integer in SQL, so a null value is stored as NULL.
     */
    private String consecutivo;

    public void setCnPostgre(Connection cnPostgre) {
        this.cnPostgre = cnPostgre;
    }

    public void setTransaccion(int transaccion) {
        this.transaccion = transaccion;
    }

    public void setControlAcceso(String controlAcceso) {
        this.controlAcceso = controlAcceso;
    }

    public String getPersonal() {
        return personal;
    }

    public void setPersonal(String personal) {
        this.personal = personal;
    }

    public void setCodDispositivo(String codDispositivo) {
        this.codDispositivo = codDispositivo;
    }

    public void setDocumentoId(int documentoId) {
        this.documentoId = documentoId;
    }

    public void setSede(String sede) {
        this.sede = sede;
    }

    public void setEmpresa(int empresa) {
        this.empresa = empresa;
    }

    public void setSucursal(int sucursal) {
        this.sucursal = sucursal;
    }

    public void setArea(int area) {
        this.area = area;
    }

    public void setUnidadServicio(int unidadServicio) {
        this.unidadServicio = unidadServicio;
    }

    public void setCentroCosto(int centroCosto) {
        this.centroCosto = centroCosto;
    }

    public void setCargo(int cargo) {
        this.cargo = cargo;
    }

    public void setCategoriaCargo(int categoriaCargo) {
        this.categoriaCargo = categoriaCargo;
    }

    public String getTipoMarcaje() {
        return tipoMarcaje;
    }

    public void setTipoMarcaje(String tipoMarcaje) {
        this.tipoMarcaje = tipoMarcaje;
    }

    public String getMarcajeFecha() {
        return marcajeFecha;
    }

    public void setMarcajeFecha(String marcajeFecha) {
        this.marcajeFecha = marcajeFecha;
    }

    public void setMarcajeHora(String marcajeHora) {
        this.marcajeHora = marcajeHora;
    }

    public void setConsecutivo(String consecutivo) {
        this.consecutivo = consecutivo;
    }

    //dia de la semana (mes de 1 a 12) como lo guarda smn_gip.smn_horarios
    public String QueDiaSemana(int anio, int mes, int dia) {
        // Index 0 is Sunday because Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday); for
        // example, DAY_OF_WEEK 3 maps to index 2, MARTES.
        String[] dias = {"DOMINGO", "LUNES", "MARTES", "MIERCOLES", "JUEVES", "VIERNES", "SABADO"};
        // GregorianCalendar months are zero-based, hence mes - 1; the default lenient calendar
        // rolls out-of-range values into neighbouring months instead of failing.
        Calendar c = new GregorianCalendar(anio, mes - 1, dia);
        return dias[c.get(Calendar.DAY_OF_WEEK) - 1];
    }

    //marca la transaccion como procesada
    public boolean cambiarEstatus(int transaccion, Connection cn) {
        try (PreparedStatement ps = cn.prepareStatement("UPDATE smn_control_acceso.smn_transacciones "
                + "SET trn_procesada = 'S' WHERE smn_transacciones_id = ?")) {
            ps.setInt(1, transaccion);
            // Returns true only when a row with that id exists and was updated; an unknown id
            // returns false without an exception.
            return ps.executeUpdate() > 0;
        } catch (Exception e) {
            logger.info("_Ha ocurrido un error al cambiar el estatus de la transaccion " + transaccion);
            logger.error("ERROR: " + e);
            return false;
        }
    }

    //inserta el movimiento de marcaje con el horario del esquema y dia (si lo hay) y marca la transaccion
    public boolean generarMovimiento(int personal, int esquemaRotacion, int estructuraOrganizacional,
            ArrayList<horarios> dias, int auxiliar, int claseAuxiliar, String marcaje, int transaccion,
            String diaSemana, String[] tipoDispositivo) {
        // Stays null when no schedule matches both the scheme and the weekday; with several
        // matches the last one in the list wins, because the loop does not stop early.
        Integer horario = null;
        for (horarios h : dias) {
            if (h.getEsquemaRotacion() == esquemaRotacion && h.getDiaSemana().equalsIgnoreCase(diaSemana)) {
                horario = h.getId();
            }
        }
        String sentencia = "INSERT INTO smn_gip.smn_mov_marcaje (mvm_transaccion_rf, mvm_control_acceso, "
                + "mvm_num_control, mvm_personal_rf, mvm_dispositivo, mvm_tipo_dispositivo, mvm_documento_rf, "
                + "mvm_sede, mvm_empresa_rf, mvm_sucursal_rf, mvm_area_servicio_rf, mvm_unidad_servicio_rf, "
                + "mvm_centro_costo_rf, mvm_cargo_rf, mvm_categoria_cargo_rf, mvm_estructura_organizacional_rf, "
                + "mvm_esquema_rotacion_rf, mvm_horario_rf, mvm_auxiliar_rf, mvm_clase_auxiliar_rf, "
                + "mvm_tipo_marcaje, mvm_marcaje, mvm_fecha_marcaje, mvm_hora_marcaje, mvm_dia_semana, "
                + "mvm_consecutivo) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, "
                + "?::timestamp, ?::time, ?, ?::integer)";
        // Any failure while binding or executing is logged and returns false before the status
        // update runs, including a null tipoDispositivo array.
        try (PreparedStatement ps = cnPostgre.prepareStatement(sentencia)) {
            // The row is linked through the transaccion field set earlier, while the status update
            // after the insert uses the transaccion argument.
            ps.setInt(1, this.transaccion);
            ps.setString(2, controlAcceso);
            ps.setString(3, this.personal);
            ps.setInt(4, personal);
            ps.setString(5, codDispositivo);
            // Index 1 of the {id, tipo, codigo} device array is the device type, ES or AC in the
            // tests.
            ps.setString(6, tipoDispositivo[1]);
            ps.setInt(7, documentoId);
            ps.setString(8, sede);
            ps.setInt(9, empresa);
            ps.setInt(10, sucursal);
            ps.setInt(11, area);
            ps.setInt(12, unidadServicio);
            ps.setInt(13, centroCosto);
            ps.setInt(14, cargo);
            ps.setInt(15, categoriaCargo);
            ps.setInt(16, estructuraOrganizacional);
            ps.setInt(17, esquemaRotacion);
            // When no schedule matched, setObject with Types.INTEGER writes SQL NULL, which setInt
            // cannot express.
            ps.setObject(18, horario, Types.INTEGER);
            ps.setInt(19, auxiliar);
            ps.setInt(20, claseAuxiliar);
            ps.setString(21, tipoMarcaje);
            ps.setString(22, marcaje);
            ps.setString(23, marcajeFecha);
            ps.setString(24, marcajeHora);
            ps.setString(25, diaSemana);
            ps.setString(26, consecutivo);
            ps.executeUpdate();
        } catch (Exception e) {
            logger.info("_Ha ocurrido un error al generar el movimiento de la transaccion " + transaccion);
            logger.error("ERROR: " + e);
            return false;
        }
        // Reached only after a successful insert, so the overall result is the outcome of the
        // status update.
        return cambiarEstatus(transaccion, cnPostgre);
    }
}
