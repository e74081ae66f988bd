package com.brameto.moiiom.common.core.controller;

/**
 * web层通用数据处理
 */
public class BaseController {
}
