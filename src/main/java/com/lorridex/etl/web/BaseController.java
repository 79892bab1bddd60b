/*
 * Gives every subclass controller the JobManager that Spring injects.
 */
package com.lorridex.etl.web;

import com.lorridex.etl.service.JobManager;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class BaseController {
    @Autowired protected JobManager jobManager;
}
