-- Esquema de la base de datos que lee y escribe mineZa (PostgreSQL).

CREATE SCHEMA smn_control_acceso;
CREATE SCHEMA smn_gip;

CREATE TABLE smn_control_acceso.smn_personal (
    smn_personal_id serial PRIMARY KEY,
    psl_id_control_acceso varchar(20) NOT NULL,
    psl_num_control varchar(20) NOT NULL,
    psl_empresa_rf integer,
    psl_sucursal_rf integer,
    psl_area_servicio_rf integer,
    psl_unidad_servicio_rf integer,
    psl_centro_costo_rf integer,
    psl_cargo_rf integer,
    psl_categoria_cargo_rf integer,
    psl_estructura_organizacional_rf integer,
    psl_esquema_rotacion_rf integer,
    psl_auxiliar_rf integer,
    psl_clase_auxiliar_rf integer
);

CREATE TABLE smn_control_acceso.smn_transacciones (
    smn_transacciones_id serial PRIMARY KEY,
    trn_identificacion varchar(20) NOT NULL,
    trn_dispositivo varchar(10),
    trn_sede varchar(10),
    trn_tipo_marcaje varchar(2) NOT NULL,
    trn_marcaje varchar(20),
    trn_fecha_transaccion timestamp(0) NOT NULL,
    trn_hora_transaccion time(0),
    trn_procesada char(1) NOT NULL DEFAULT 'N'
);

-- dis_tipo: 'ES' entrada/salida, 'AC' acceso, 'CO' comedor
CREATE TABLE smn_control_acceso.smn_dispositivo (
    smn_dispositivo_id serial PRIMARY KEY,
    dis_tipo varchar(2) NOT NULL,
    dis_codigo varchar(10) NOT NULL
);

-- hor_dia_semana: LUNES, MARTES, MIERCOLES, JUEVES, VIERNES, SABADO o DOMINGO
CREATE TABLE smn_gip.smn_horarios (
    smn_horarios_id serial PRIMARY KEY,
    hor_esquema_rotacion_rf integer NOT NULL,
    hor_dia_semana varchar(10) NOT NULL
);

CREATE TABLE smn_gip.smn_mov_marcaje (
    smn_mov_marcaje_id serial PRIMARY KEY,
    mvm_transaccion_rf integer NOT NULL,
    mvm_control_acceso varchar(20),
    mvm_num_control varchar(20),
    mvm_personal_rf integer,
    mvm_dispositivo varchar(10),
    mvm_tipo_dispositivo varchar(2),
    mvm_documento_rf integer,
    mvm_sede varchar(10),
    mvm_empresa_rf integer,
    mvm_sucursal_rf integer,
    mvm_area_servicio_rf integer,
    mvm_unidad_servicio_rf integer,
    mvm_centro_costo_rf integer,
    mvm_cargo_rf integer,
    mvm_categoria_cargo_rf integer,
    mvm_estructura_organizacional_rf integer,
    mvm_esquema_rotacion_rf integer,
    mvm_horario_rf integer,
    mvm_auxiliar_rf integer,
    mvm_clase_auxiliar_rf integer,
    mvm_tipo_marcaje varchar(2),
    mvm_marcaje varchar(20),
    mvm_fecha_marcaje timestamp(0),
    mvm_hora_marcaje time(0),
    mvm_dia_semana varchar(10),
    mvm_consecutivo integer
);
