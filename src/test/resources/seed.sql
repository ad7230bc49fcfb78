-- Reference rows the tests build on (ids below 1000; the sequences start above them).
SELECT setval('importandpublish.odmtables_sequence', 1000);
INSERT INTO observationreferences.spatialreferences (objectid, code, srsid, isgeographic) VALUES (1, 'WGS84', 4326, true);
INSERT INTO observationreferences.metadata (objectid, code) VALUES (1, 'TERENO');
INSERT INTO observationreferences.sites (objectid, code, name, latitude, longitude, latlondatumid, metadataid, active) VALUES
	(1, 'RO_BK_001', 'Rollesbroich', 50.62, 6.30, 1, 1, true),
	(2, 'WU_BK_002', 'Wuestebach', 50.50, 6.33, 1, 1, true);
INSERT INTO cv.datatypes (objectid, code, abbreviation) VALUES (1, 'Continuous', 'cont');
INSERT INTO cv.offerings (objectid, code) VALUES (1, 'Meteo');
INSERT INTO cv.physicalproperties (objectid, code, abbreviation) VALUES (1, 'Temperature', 'temp');
INSERT INTO cv.samplemedia (objectid, code, abbreviation) VALUES (1, 'Air', 'air');
INSERT INTO cv.valuetypes (objectid, code, abbreviation) VALUES (1, 'FieldObservation', 'field');
INSERT INTO cv.sampletypes (objectid, code, abbreviation) VALUES (1, 'Unknown', 'unk'), (8, 'autosampler', 'auto');
INSERT INTO cv.variables (objectid, code, abbreviation, datatypeid, offeringid, propertyid, samplemediumid, valuetypeid) VALUES
	(1, 'AirTemperature', 'Ta', 1, 1, 1, 1, 1),
	(2, 'RelativeHumidity', 'RH', 1, 1, 1, 1, 1),
	(3, 'Precipitation', 'P', 1, 1, 1, 1, 1);
INSERT INTO observationreferences.processingstati (objectid, code, abbreviation) VALUES (1, 'Raw', 'raw'), (2, 'Processed', 'proc');
INSERT INTO observationreferences.qualifiers (objectid, code) VALUES (1, 'ok');
INSERT INTO observationreferences.qualifiergroups (objectid, groupid, qualifierid) VALUES (1, 1, 1);
INSERT INTO importandpublish.sourcegroups (objectid, code) VALUES (1, 'IBG');
INSERT INTO importandpublish.sources (objectid, code, abbreviation, address, city, email, firstname, surname, organization, phone, zipcode) VALUES
	(1, 'IBG3', 'ibg3', 'Wilhelm-Johnen-Strasse', 'Juelich', 'data@localhost', 'Data', 'Manager', 'IBG-3', '000', '52428');
INSERT INTO importandpublish.sensors (objectid, code) VALUES (1, 'HMP45C');
INSERT INTO importandpublish.sensortypes (objectid, code) VALUES (1, 'Thermometer');
INSERT INTO observationreferences.methods (objectid, code) VALUES (1, 'Measured');
INSERT INTO importandpublish.functions (objectid, code) VALUES (1, 'Unity');
INSERT INTO importandpublish.sensorcomponents (objectid, code, functionid, methodid, sensorid, sensortypeid) VALUES (1, 'HMP45C_T', 1, 1, 1, 1);
INSERT INTO importandpublish.sensorinstances (objectid, code, sensorid, siteid, sourcegroupid, operative) VALUES (1, 'HMP45C_0001', 1, 1, 1, true);
INSERT INTO observationreferences.datatableclasses (objectid, code) VALUES (1, 'TerenoData'), (2, 'SoilCanData');
