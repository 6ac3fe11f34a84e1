/*
 * Turns unprocessed access-control transactions stored in Postgres into attendance movements. main
 * sets up a daily rolling log4j file and opens the connection through conectarseaBD_Postgre into
 * the static cnPostgre. It loads schedules and devices through horarios, then reads every
 * transaction with trn_procesada 'N' joined to its personnel row, ordered by person and timestamp.
 * Each row becomes a mineZa object with a device code and a consecutive number from
 * buscarConsecutivo; a row within 90 seconds of the previous row for the same person and device
 * goes to cambiarEstatus instead of generarMovimiento. Totals are logged at the end, and
 * obtenerDiferencia supplies the gaps in seconds for both time checks.
 */
package mineZa;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.apache.log4j.DailyRollingFileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

public class mainMovMarcaje {
    /**
     * Shared connection filled by conectarseaBD_Postgre; main hands this same connection to
     * horarios and to each mineZa, so it must be set before any query runs.
     */
    public static Connection cnPostgre;

    public static Connection getCnPostgre() {
        return mainMovMarcaje.cnPostgre;
    }

    public static void setCnPostgre(Connection cnPostgre) {
        mainMovMarcaje.cnPostgre = cnPostgre;
    }
    
    public static final Logger logger = Logger.getLogger(mainMovMarcaje.class);
    
    /**
     * Stores whatever conexionPostgres.conectar() returns in cnPostgre and reports success only
     * when that is non-null; on null it logs the error text kept by the conexionPostgres instance
     * and returns false.
     */
    public static boolean conectarseaBD_Postgre() {
        boolean r = true;
        // conectarse a bd postgres
        // Instanciar conexión a BD
        conexionPostgres conexion = new conexionPostgres();
        mainMovMarcaje.setCnPostgre(conexion.conectar());
        // validacion de la conexion a Postgres
        if (mainMovMarcaje.getCnPostgre() == null) {
            r = false;
            logger.info("_ *** Conexion NO establecida con ACCESS ***\n");
            logger.error(conexion.getError());
        }
        return r;
    }

    public static void main(String[] args) {
        
        //configuracion Logger
        PatternLayout layout = new PatternLayout();
        // Each log line shows priority, date, logger name, calling method and message, then a
        // newline.
        String conversionPattern = "[%p] %d %c %M - %m%n";
        layout.setConversionPattern(conversionPattern);
        DailyRollingFileAppender rollingAppender = new DailyRollingFileAppender();
        rollingAppender.setFile("logMineZa.log");
        // The current file keeps the name logMineZa.log; at each day change log4j renames it with
        // a '.yyyy-MM-dd' suffix and starts a new one.
        rollingAppender.setDatePattern("'.'yyyy-MM-dd");
        rollingAppender.setLayout(layout);
        // The appender opens its file in this call, so it must come after the file name, date
        // pattern and layout are set.
        rollingAppender.activateOptions();
        Logger rootLogger = Logger.getRootLogger();
        rootLogger.setLevel(Level.DEBUG);
        rootLogger.addAppender(rollingAppender);
        //fin config
        
        // Conectarse a la Base de Datos Postgres
        boolean rst = mainMovMarcaje.conectarseaBD_Postgre();
        // Logged whether or not the connection succeeded; with no connection the run goes straight
        // to the end message.
        logger.info("--INICIO DE PROCESO: --");
        System.out.println("--INICIO DE PROCESO: --");
        
        if (rst) {
            // The ORDER BY keeps each person's rows together and in time order, which the
            // comparison with the previous row in anterior relies on.
            String sentenciaTransacciones = "SELECT * "
                    + "FROM smn_control_acceso.smn_transacciones "
                    + "INNER JOIN smn_control_acceso.smn_personal "
                    + "ON smn_personal.psl_id_control_acceso "
                    + "= smn_transacciones.trn_identificacion "
                    + "WHERE smn_transacciones.trn_procesada = 'N' "
                    + "Order by smn_personal_id, trn_fecha_transaccion";
            //Obtener datos de horarios - puede que no haya marcaje para las transacciones obtenidas
            Connection cn = mainMovMarcaje.getCnPostgre();
            horarios h = new horarios();
            ArrayList<horarios> dias = h.listaHorarios(cn);
            //fin
            //Obtener datos de dispositivos 
            ArrayList<String[]> dispositivos = h.listaDispositivos(cn);
            //fin
            ArrayList<mineZa> listaTransacciones = new ArrayList<>();
            int cSinEO = 0;
            
            // Both lookups must return entries; if either list is empty no transaction is read and
            // only the error below is logged.
            if (dias.size() > 0 && dispositivos.size() > 0) {
                try {
                    //consultar los registros
                    Statement sql = cn.createStatement();
                    ResultSet rs = sql.executeQuery(sentenciaTransacciones);
                    //ciclo de leer los registros
                    int c = 0;      //*   CONTADOR TOTAL DE LAS TRANSACCIONES
                    int fine = 0;   //*   DE LAS QUE PROCESARON BIEN
                    
                    // Holds personal id, timestamp and device of the previous row. These starting
                    // values match a first row only if its smn_personal_id and trn_dispositivo are
                    // both "0".
                    String[] anterior = {"0", "0000-00-00 00:00:00", "0"};
                    while (rs.next()) {
                        c = c + 1;
                        
                        //crear mi objeto
                        mineZa objMovMarcaje = new mineZa();
                        objMovMarcaje.setCnPostgre(cn);
                        //llenar el obj con la info del RS
                        objMovMarcaje.setTransaccion(rs.getInt("smn_transacciones_id"));                        
                        objMovMarcaje.setControlAcceso(rs.getString("trn_identificacion"));
                        
                        objMovMarcaje.setPersonal(rs.getString("psl_num_control"));
                        objMovMarcaje.setCodDispositivo(rs.getString("trn_dispositivo"));
                        objMovMarcaje.setDocumentoId(3);
                        objMovMarcaje.setSede(rs.getString("trn_sede"));
                        objMovMarcaje.setEmpresa(rs.getInt("psl_empresa_rf"));
                        objMovMarcaje.setSucursal(rs.getInt("psl_sucursal_rf"));
                        objMovMarcaje.setArea(rs.getInt("psl_area_servicio_rf"));
                        objMovMarcaje.setUnidadServicio(rs.getInt("psl_unidad_servicio_rf"));
                        objMovMarcaje.setCentroCosto(rs.getInt("psl_centro_costo_rf"));
                        objMovMarcaje.setCargo(rs.getInt("psl_cargo_rf"));
                        objMovMarcaje.setCategoriaCargo(rs.getInt("psl_categoria_cargo_rf"));
                        objMovMarcaje.setTipoMarcaje(rs.getString("trn_tipo_marcaje"));
                        objMovMarcaje.setMarcajeFecha(rs.getString("trn_fecha_transaccion"));
                        objMovMarcaje.setMarcajeHora(rs.getString("trn_hora_transaccion"));
                        //si el tipo de dispositivo es 'AC' o 'CO' asignarle 0 al consecutivo sino asignarlo al final
                        //llamado al metodo que me diga que día de la semana.
                        //obtenemos la fecha para dsp mandar solo el año, el mes y el dia
                        String fechaCompleta = objMovMarcaje.getMarcajeFecha();
                        // trn_fecha_transaccion is split as a date, a space and a time, with the
                        // date as year-month-day; the three numbers feed QueDiaSemana. A value
                        // without that shape throws here and the catch below ends the whole loop.
                        String[] fechaHora = fechaCompleta.split(" ");
                        String fecha = fechaHora[0];
                        String[] anioMesDia = fecha.split("-");
                        int anioF = Integer.parseInt(anioMesDia[0]);
                        int mesF = Integer.parseInt(anioMesDia[1]);
                        int diaF = Integer.parseInt(anioMesDia[2]);

                        //esto es para buscar el tipo de dispositivo donde se hizo el marcaje
                        String[] tipoDispositivo = h.buscarDispositivo(dispositivos,rs.getString("trn_dispositivo"));

                        //esto es por si se ingreso un dispositivo que no está en la tabla smn_dispositivo
                        if (tipoDispositivo == null) {
                            objMovMarcaje.setConsecutivo("0");
                            objMovMarcaje.setTipoMarcaje("NL");
                            objMovMarcaje.setCodDispositivo("0");
                            String auxDi[] = {"2", "ES", "01"};
                            tipoDispositivo = auxDi;
                        } else if (tipoDispositivo[1].equals("AC") || tipoDispositivo[1].equals("CO")) {
                            objMovMarcaje.setCodDispositivo(tipoDispositivo[0]);
                            objMovMarcaje.setConsecutivo("0");
                        } else if (objMovMarcaje.getTipoMarcaje().equalsIgnoreCase("AC") || objMovMarcaje.getTipoMarcaje().equalsIgnoreCase("AC")) {
                            objMovMarcaje.setCodDispositivo(tipoDispositivo[0]);                            
                        } else {
                            objMovMarcaje.setCodDispositivo(tipoDispositivo[0]);
                            // The row is appended before the call, so buscarConsecutivo counts it
                            // and finds it as the last entry for its person and date.
                            listaTransacciones.add(objMovMarcaje);
                            int cuantos = buscarConsecutivo(listaTransacciones, rs.getString("psl_num_control"), rs.getString("trn_fecha_transaccion"));
                            objMovMarcaje.setConsecutivo(String.valueOf(cuantos));
                        }

                        String diaSemana = objMovMarcaje.QueDiaSemana(anioF, mesF, diaF);

                        //veo si en la tabla personal tiene la estructura organizacional rellena.
                        if(rs.getString("psl_estructura_organizacional_rf") == null){
                            cSinEO++;
                        }
                        else{
                            //comparacion con la transaccion anterior de la misma persona y dispositivo
                            boolean saltar = false;
                            // Only back-to-back rows of the same person and device are compared;
                            // because of the ORDER BY, anterior then holds that person's
                            // immediately earlier mark.
                            if (anterior[0].equalsIgnoreCase(rs.getString("smn_personal_id"))
                                    && anterior[2].equalsIgnoreCase(rs.getString("trn_dispositivo"))) {
                                //comprobar la diferencia en segundos
                                int difSeg = obtenerDiferencia(anterior[1], rs.getString("trn_fecha_transaccion"));
                                
                                // A gap under 90 seconds is a repeat: 08:00:00 then 08:01:10 gives
                                // 70, so the second row is only passed to cambiarEstatus. It
                                // counts as processed whatever cambiarEstatus returns.
                                if (difSeg<90) {
                                    saltar = true;
                                    if(objMovMarcaje.cambiarEstatus(rs.getInt("smn_transacciones_id"), cn))
                                    {
                                        System.out.println("CAMBIO"+rs.getInt("smn_transacciones_id"));
                                    }else
                                    {
                                        System.out.println("NONES");
                                    }
                                    
                                }                    
                            }
                            
                            if (saltar) {                                                                
                                fine++;                                                                
                            }else {
                                // Counted as processed only when generarMovimiento returns true.
                                if(objMovMarcaje.generarMovimiento(rs.getInt("smn_personal_id"), 
                                        rs.getInt("psl_esquema_rotacion_rf"), 
                                        rs.getInt("psl_estructura_organizacional_rf"), 
                                        dias, 
                                        rs.getInt("psl_auxiliar_rf"), 
                                        rs.getInt("psl_clase_auxiliar_rf"),
                                        rs.getString("trn_marcaje"),
                                        rs.getInt("smn_transacciones_id"),
                                        diaSemana,
                                        tipoDispositivo))
                                {
                                    fine++;
                                }
                            }
                        }
                        
                        // Updated for every row, skipped ones included, so 08:00:00, 08:01:00 and
                        // 08:02:00 on one device skip both later marks, each being 60 seconds
                        // after the one before.
                        anterior[0] = rs.getString("smn_personal_id");
                        anterior[1] = rs.getString("trn_fecha_transaccion");
                        anterior[2] = rs.getString("trn_dispositivo");                        
                        
                    }
                    
                    logger.info("Cantidad de Transacciones leidas : " + c);
                    logger.info("Cantidad de Transacciones Procesadas : " + fine);
                    // c - fine covers rows without organizational structure and rows where
                    // generarMovimiento returned false.
                    if(c-fine > 0)
                    {                        
                        logger.info("Cantidad de Transacciones NO Procesadas : " + (c-fine));
                        if(cSinEO > 0)
                        {
                             logger.info("Cantidad de Personal sin psl_estructura_organizacional_rf :" + cSinEO);
                        }
                    }
                    
                } catch (Exception e) {
                    String m = "_Ha ocurrido un error al leer los datos en la tabla 'smn_control_acceso.smn_transacciones'";
                    logger.info(m);
                    logger.error("ERROR: " + e);
                }
            } else {
                String m = "No encontro horarios en la tabla 'smn_gip.smn_horarios'";
                logger.error(m);
            }
        
        }
        System.out.println("--FIN DE PROCESO: --\n");
        logger.info("--FIN DE PROCESO: --\n");
    }
    //Esto busca el consecutivo
    public static int buscarConsecutivo(ArrayList<mineZa> listaTransacciones, String idP, String fecha){
        int salida = 0;
        try {
            // From main the list always holds at least the current row, so this branch, like the
            // empty checks below, is not taken there.
            if(listaTransacciones.size() == 0)
            {
                salida = 1;
            }
            else
            {
                // Only the text before the first space is compared, so marks match on date
                // regardless of time.
                String[] fecha2 = fecha.split(" ");
                ArrayList<mineZa> mismaFecha = new ArrayList<>();
                ArrayList<mineZa> mismaPersona = new ArrayList<>();
                for(int i = 0 ; i < listaTransacciones.size() ; i++)
                {
                    mineZa el = listaTransacciones.get(i);
                    String[] auxF  = el.getMarcajeFecha().split(" ");
                    if(fecha2[0].equalsIgnoreCase(auxF[0]))
                    {
                        mismaFecha.add(el);
                    }
                }
                if(mismaFecha.size() == 0)
                {
                    System.out.println("JAMAS0");
                    salida = 1;
                    return salida;
                }
                int contador = 0;
                int ultimo = 0;
                for(int jk = 0 ; jk < mismaFecha.size() ; jk++)
                {
                    mineZa el2 = mismaFecha.get(jk);
                    if(el2.getPersonal().equalsIgnoreCase(idP))
                    {
                        contador++;
                        mismaPersona.add(el2);
                    }
                }
                
                if(contador == 0)
                {
                    System.out.println("JAMAS");
                    contador = 1;
                    
                }
                // Leaves ultimo as the last index of mismaPersona, or 0 when it has a single
                // entry.
                for(int jkl = 0 ; jkl < mismaPersona.size(); jkl++)
                {
                    ultimo = jkl;
                }
                // Runs only when the person has at least two marks that day. Example: marks at
                // 08:00:00 and 08:00:40 give 1 for the first; for the second contador is 2, ultimo
                // 1 and the gap 40, so 0; a third at 12:00:00 gives 3.
                if(ultimo != 0)
                {
                    // ultimo - 1 is the entry just before the last; since main appends the current
                    // row last, this is the person's previous mark.
                    mineZa el3 = mismaPersona.get(ultimo-1);

                    if(el3.getPersonal().equalsIgnoreCase(idP))
                    {
                        int difSeg = obtenerDiferencia(fecha, el3.getMarcajeFecha());
                        if(difSeg<61)
                        {
                            contador = 0;
                        }
                    }
                }
                
                
                salida = contador;

            }
            
        } catch (Exception e) {
            String m = "_Ha ocurrido un error al Calcular cosecutivo";
            logger.info(m);
            logger.error("ERROR: " + e);
        }
        return salida;
    }
    
    /**
     * Returns the absolute gap in seconds between two "yyyy-MM-dd H:m:s" timestamps, so argument
     * order does not matter. For example, 08:00:00 and 08:01:30 on the same day give 90 either
     * way. If either string fails to parse, the method prints both values and returns
     * Integer.MAX_VALUE, so that no caller takes the row for a repeat.
     */
    public static int obtenerDiferencia(String primera,String ultima)
    {
        int diferencia = Integer.MAX_VALUE;
        // Single-letter H, m and s also accept one-digit fields, and parse reads from the start of
        // the string, ignoring trailing text such as fractional seconds.
        SimpleDateFormat dteFormat = new SimpleDateFormat("yyyy-MM-dd H:m:s");
        try
        {
            Date dAsi = dteFormat.parse(primera);
            Date dMrk = dteFormat.parse(ultima);
            long msPrimera = dAsi.getTime();
            long msUltima = dMrk.getTime();
            // d and d2 are the same gap with opposite signs, so taking the larger keeps the
            // non-negative one; when they are equal both are zero.
            int d = (int) ((msUltima-msPrimera) / 1000);
            int d2 = (int) ((msPrimera - msUltima)/1000);
            if (d>d2) {
                diferencia = d;
            }else if(d2>d)
            {
                diferencia = d2;
            }else
            {
                diferencia = d;
            }
        }
        catch (ParseException e) {
           System.out.println(primera+" "+ultima);
           System.out.println(e);
        }
        return diferencia;
    }
}
