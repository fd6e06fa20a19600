package kd.sihc.soecadm.business.formservice.demeval;

/**
 * 民主测评表单服务
 */
public class DemEvalService {
}
